// Stand-in for Paper's server, written from this project's callers.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

/** `java -jar paper-standin-server.jar [--folia]` in a server folder: loads plugins/*.jar, runs console lines until `stop` or end of input. */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        boolean folia = Arrays.asList(args).contains("--folia");
        Path folder = Path.of("").toAbsolutePath();
        Path pluginsFolder = Files.createDirectories(folder.resolve("plugins"));
        Path[] jars;
        try (Stream<Path> files = Files.list(pluginsFolder)) {
            jars = files.filter(path -> path.toString().endsWith(".jar") && Files.isRegularFile(path))
                    .sorted().toArray(Path[]::new);
        }
        StandInServer server = StandInServer.start(folder, folia, jars);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // Here stop is caught before any command or event; in Paper it is a registered command
            // that fires ServerCommandEvent.
            if (line.strip().equalsIgnoreCase("stop")) {
                break;
            }
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }
}
