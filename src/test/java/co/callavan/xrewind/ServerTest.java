/*
 * Base class for the server tests. Each test gets a fresh JUnit temporary folder as its server
 * folder, and helpers edit config.yml by text replacement, start StandInServer with xRewind and
 * any extra plug-ins, run console lines, and wait for output lines. Config changes meant for
 * startup must be made before start; start itself calls config() with no pairs, so the default
 * file exists and its update URL is redirected even when a test changes nothing. The server is
 * stopped after every test.
 */
package co.callavan.xrewind;

import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xrewind.config.XRConfig;
import co.callavan.xrewind.core.UpdateCheckerSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs xRewind from target/classes in the stand-in server, in a fresh server folder, as the
 * server program does. The config starts as the defaults, with the update check pointed at a
 * closed port on this machine.
 */
abstract class ServerTest {

    /**
     * The time limit for every await and for RollbackTest's until loops.
     */
    static final Duration WAIT = Duration.ofSeconds(15);

    @TempDir
    Path folder;
    StandInServer server;

    Path configFile() {
        return folder.resolve("plugins/xRewind/config.yml");
    }

    /** Writes the default config (once), then replaces each {@code from} text with its {@code to}. */
    void config(String... fromTo) throws IOException {
        Path file = configFile();
        // Only the first call writes the defaults and redirects the update URL; later calls edit
        // the file as it stands, so a running test can change it and then reload.
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            XRConfig.SPEC.load(file, Logger.getAnonymousLogger());
            // The update URL swap goes first, so it is applied before the caller's own pairs.
            fromTo = prepend(fromTo, UpdateCheckerSettings.DEFAULTS.url(), "http://127.0.0.1:1/version");
        }
        String text = Files.readString(file);
        for (int i = 0; i < fromTo.length; i += 2) {
            // Every from-text must be present, and replace swaps every occurrence, not just the
            // first.
            assertTrue(text.contains(fromTo[i]), "config.yml has no " + fromTo[i]);
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        Files.writeString(file, text);
    }

    private static String[] prepend(String[] rest, String... first) {
        String[] all = new String[first.length + rest.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(rest, 0, all, first.length, rest.length);
        return all;
    }

    /**
     * Starts the server with xRewind and waits for its storage. Further plug-in paths are handed
     * over first, so one that depends on xRewind loads after it only through its depend.
     */
    StandInServer start(boolean folia, Path... more) throws IOException {
        config();
        // Extra plug-ins come first and target/classes last, the order the javadoc relies on.
        Path[] plugins = new Path[more.length + 1];
        System.arraycopy(more, 0, plugins, 0, more.length);
        plugins[more.length] = Path.of("target/classes");
        server = StandInServer.start(folder, folia, plugins);
        // Blocks until a line containing "Storage ready" appears, or until WAIT runs out.
        server.awaitLine("Storage ready", WAIT);
        return server;
    }

    StandInServer start() throws IOException {
        return start(false);
    }

    /** The JDBC address of xRewind's SQLite file. */
    String history() {
        return "jdbc:sqlite:" + folder.resolve("plugins/xRewind/history.db");
    }

    /** Runs console lines in order. */
    void run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
    }

    /** The first output line containing {@code text}, waiting for it. */
    String await(String text) {
        return server.awaitLine(text, WAIT);
    }

    @AfterEach
    void stopServer() {
        // server is still null when a test failed before start, or never called it.
        if (server != null) {
            server.stop();
        }
    }
}
