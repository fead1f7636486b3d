/*
 * Drives a second test plug-in through the public API and checks the lines it prints. One test
 * logs four entries, looks them up, plans and applies a rollback and then undoes it, checking the
 * blocks in the world at each step. The other test holds and releases the writer and cancels
 * rollbacks.
 */
package co.callavan.xrewind;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Another plug-in (Probe, from target/test-classes) uses XRewindApi and prints what it got. */
class ApiTest extends ServerTest {

    /**
     * Adds the test classes as a plug-in source so the probe loads, and waits until it is enabling
     * before any probe command is sent.
     */
    void startWithProbe() throws Exception {
        start(false, Path.of("target/test-classes"));
        await("Enabling XRProbe");
    }

    /** The block at x y z in world, as `get` prints it now. */
    String get(String at) {
        run("get " + at);
        List<String> out = server.output();
        // Reads from the newest line back, so the latest answer for that spot wins over earlier
        // ones.
        for (int i = out.size() - 1; ; i--) {
            if (out.get(i).startsWith("[game] " + at + " world: ")) {
                return out.get(i).substring(("[game] " + at + " world: ").length());
            }
        }
    }

    @Test
    void logsLooksUpPlansAppliesOnceAndUndoes() throws Exception {
        startWithProbe();
        run("set 5 64 5 stone", "set 7 64 5 oak_planks", "set 8 64 5 chest", "probe log", "probe flush");
        await("[XRProbe] flushed true");
        run("probe lookup");
        await("[XRProbe] saw LookupEvent u:#probe t:3600s");
        await("entry #probe PLACE 5 minecraft:air > minecraft:stone");
        await("entry #probe BREAK 6 minecraft:dirt > minecraft:air");
        await("entry #probe PLACE 7 minecraft:dirt > minecraft:oak_planks");
        await("entry #probe ADD 8 minecraft:diamond > null");

        // The plan turns each entry around: placed blocks go back to their old block, and the
        // added diamonds become a take of three.
        run("probe plan rollback");
        await("plan ROLLBACK block 5 minecraft:air");
        await("plan ROLLBACK block 7 minecraft:dirt");
        await("plan ROLLBACK item 8 DIAMOND -3");
        run("probe apply");
        await("[XRProbe] second apply refused: This plan was applied already.");
        await("[XRProbe] saw RollbackEvent ROLLBACK");
        await("[XRProbe] saw RollbackFinishedEvent ROLLBACK applied 4");
        await("[XRProbe] applied ROLLBACK 4");
        // 6 64 5 was never set, so the dirt there comes from the rollback putting back the logged
        // break.
        assertEquals("minecraft:air", get("5 64 5"));
        assertEquals("minecraft:dirt", get("6 64 5"));
        assertEquals("minecraft:dirt", get("7 64 5"));

        run("probe plan restore");
        await("plan RESTORE block 5 minecraft:stone");
        // Undoing the rollback brings back each logged after-state: the stone, the break's air and
        // the planks.
        run("probe apply undo");
        await("[XRProbe] applied UNDO");
        assertEquals("minecraft:stone", get("5 64 5"));
        assertEquals("minecraft:air", get("6 64 5"));
        assertEquals("minecraft:oak_planks", get("7 64 5"));
    }

    @Test
    void pauseHoldsTheWriterAndACancelStopsRollbacks() throws Exception {
        startWithProbe();
        run("probe pause");
        await("[XRProbe] paused, held true");
        // A lookup gives the writer a second to save what's queued, but the hold keeps it waiting.
        run("probe log", "xr lookup r:#global t:1h");
        await("[console] » Nothing found.");
        run("xrewind status");
        await("Saved since startup: 0 changes. Waiting: 4.");
        // Once the hold is released, the flush saves the four entries that were held.
        run("probe release", "probe flush");
        await("[XRProbe] released, held false");
        await("[XRProbe] flushed true");
        run("xrewind status");
        await("Saved since startup: 4 changes. Waiting: 0.");

        // With cancelling on, both the command rollback and the API apply are stopped, and the
        // block stays as it was.
        run("probe cancel on", "join Steve", "op Steve", "place Steve stone 1 64 1", "as Steve xr rollback t:1h");
        await("[to Steve] » Another plugin stopped it before it started. Nothing changed.");
        assertEquals("minecraft:stone", get("1 64 1"));
        run("probe plan rollback");
        await("plan ROLLBACK block 5");
        run("probe apply");
        await("[XRProbe] apply failed: java.util.concurrent.CancellationException: A RollbackEvent listener cancelled it");
    }
}
