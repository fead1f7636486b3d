/*
 * Starts xRewind with the default SQLite storage and checks the header of the config it wrote, the
 * storage line of the status command, and a logged break as shown by a lookup.
 */
package co.callavan.xrewind;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {

    @Test
    void startsAnswersAndLogsABreak() throws Exception {
        start();
        await("Storage ready: the SQLite database history.db, schema 1.");
        assertTrue(Files.readString(configFile()).startsWith("# xRewind: every change, logged."));
        run("xrewind status");
        await("[console] » Storage: the SQLite database history.db");
        run("set 1 64 1 stone", "join Steve", "break Steve 1 64 1", "xr lookup r:#global t:1h");
        await("Steve broke stone at 1 64 1");
    }
}
