/*
 * Tests the update check against a local HTTP server on a free port, which records each path
 * requested in asked and answers 1.2.0 for /newer and 1.0.0 for any other path. One test restarts
 * xRewind four times by editing the config: first with the unreachable default URL, then /newer,
 * then /same, then with the check turned off. Each time only output lines containing "version" are
 * compared. check waits until the page has been requested before stopping, so the check has really
 * happened, and each poll drains the queue for the step after it.
 */
package co.callavan.xrewind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class UpdateCheckTest extends ServerTest {

    final LinkedBlockingQueue<String> asked = new LinkedBlockingQueue<>();

    /** Stops (which waits for the check to end) and gives the lines about versions. */
    List<String> stopAndRead() {
        server.stop();
        return server.output().stream().filter(line -> line.contains("version")).toList();
    }

    /** Starts; once the page was asked for, stops and gives the lines about versions. */
    List<String> check(String page) throws Exception {
        start();
        // poll returns null after 15 seconds, so a page that was never requested fails this
        // equality.
        assertEquals(page, asked.poll(15, TimeUnit.SECONDS));
        return stopAndRead();
    }

    @Test
    void saysWhenANewerVersionIsOutAndNothingElse() throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            // "1.0.0" matches the version this server reports, so nothing is printed; the trailing
            // newline on /newer must not end up in the message.
            byte[] body = (exchange.getRequestURI().getPath().equals("/newer") ? "1.2.0\n" : "1.0.0")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        String address = "url: http://127.0.0.1:" + web.getAddress().getPort();
        try {
            // Nothing listening (the tests' default): one short line, and the plug-in carries on.
            start();
            await("Couldn't check for a new version");
            run("xrewind status");
            await("[console] » Storage:");
            assertEquals(List.of("[xRewind] Couldn't check for a new version at http://127.0.0.1:1/version:"
                    + " couldn't reach it (ConnectException)"), stopAndRead());

            // The from-text has to match the file exactly, so each step replaces the URL written
            // by the step before it.
            config("url: http://127.0.0.1:1/version", address + "/newer");
            assertEquals(List.of("[xRewind] A new version of xRewind is out: 1.2.0 (this server has 1.0.0)."),
                    check("/newer"));

            config(address + "/newer", address + "/same");
            assertEquals(List.of(), check("/same"));

            config("enabled: true", "enabled: false");
            start();
            assertEquals(List.of(), stopAndRead());
            // asked is empty here only because each earlier check polled off its one request.
            assertTrue(asked.isEmpty(), "asked with the check off: " + asked);
        } finally {
            web.stop(0);
        }
    }
}
