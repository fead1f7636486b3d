/*
 * Checks that logged changes are not lost when storage misbehaves. Changes made while MySQL can't
 * be reached wait in the queue, and they are saved once SQLite is set back and xRewind reloads. A
 * change the database refuses is dropped on its own while the rest of its batch is saved. Changes
 * still queued when the server stops are saved and can be looked up after a restart.
 */
package co.callavan.xrewind;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

class WriterTest extends ServerTest {

    @Test
    void changesWaitForUnreachableStorageAndAreSavedOnceItIsSetBack() throws Exception {
        config("type: sqlite", "type: mysql", "host: localhost", "host: 127.0.0.1", "port: 3306", "port: 1");
        server = StandInServer.start(folder, false, Path.of("target/classes"));
        await("[xRewind] Couldn't connect to MySQL at 127.0.0.1:1/minecraft");
        await("[xRewind] Nothing can be saved until the storage settings are fixed and xRewind is reloaded.");
        run("join Steve", "place Steve stone 1 64 1", "xrewind status");
        // Two waiting: Steve's join and the stone he placed.
        await("[console] » Storage: not ready\nSaved since startup: 0 changes. Waiting: 2.");
        await("Problem: Couldn't connect to MySQL at 127.0.0.1:1/minecraft");

        config("type: mysql", "type: sqlite");
        run("xrewind reload");
        await("Storage ready: the SQLite database history.db");
        run("xr lookup r:#global t:1h");
        await("Steve placed stone at 1 64 1");
        run("xrewind status");
        // The same status reply ends with the problem line, which now reads none.
        assertTrue(await("Saved since startup: 2 changes. Waiting: 0.").endsWith("Problem: none"));
    }

    @Test
    void aChangeTheDatabaseRefusesIsDroppedAloneWhileTheRestAreSaved() throws Exception {
        start(false, Path.of("target/test-classes"));
        // The trigger aborts any xrewind_user insert for a name listed in refused, so only
        // Herobrine's join fails.
        UpkeepTest.sql(history(),
                new UpkeepTest.Sql("CREATE TABLE refused (name TEXT)"),
                UpkeepTest.insert("refused", "Herobrine"),
                new UpkeepTest.Sql("CREATE TRIGGER refuse BEFORE INSERT ON xrewind_user"
                        + " WHEN NEW.name IN (SELECT name FROM refused) BEGIN SELECT RAISE(ABORT, 'refused'); END"));
        // Held, so the three changes go out in one batch, which fails until it is written one by one.
        run("probe pause");
        await("[XRProbe] paused, held true");
        run("join Steve", "join Herobrine", "place Steve stone 1 64 1", "probe release");
        await("Dropped one logged change the database wouldn't take (Session)");
        run("xr lookup r:#global t:1h");
        await("Steve placed stone at 1 64 1");
        run("xrewind status");
        // Two saved (Steve's join and his placement) and one missed (Herobrine's session).
        await("Saved since startup: 2 changes. Waiting: 0. Missed: 1.");
    }

    @Test
    void stopSavesWhatIsStillQueued() throws Exception {
        start(false, Path.of("target/test-classes"));
        // The other plug-in holds the writer, so the changes are still queued at the stop.
        run("probe pause");
        await("[XRProbe] paused, held true");
        run("join Steve", "place Steve stone 1 64 1", "xrewind status");
        await("Waiting: 2.");
        // The server stops while the probe still holds the writer, and the restart below then
        // finds the changes stored.
        server.stop();

        start();
        run("xr lookup r:#global t:1h");
        await("Steve placed stone at 1 64 1");
    }
}
