/*
 * End-to-end tests of rollback, restore, preview, apply, cancel, undo and the refusals, all driven
 * by console lines in StandInServer. Each test scripts players, blocks and containers, runs an xr
 * command, waits for the chat line, and then polls block state with until, because blocks change a
 * tick or more after the command. messages reads the chat a player has received, which lets a test
 * check its refusals by index, in the order they were sent. In the reported counts, each block
 * position counts once and each item kind whose net amount changed at a container counts once.
 */
package co.callavan.xrewind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.StandInSender;

class RollbackTest extends ServerTest {

    /** What {@code player} was sent so far. */
    List<String> messages(String player) {
        // Players in StandInServer are StandInSender, which records what they were sent.
        return ((StandInSender) server.game().player(player)).messages();
    }

    /**
     * Runs a {@code get} or {@code view} line until what it prints shows {@code shows}, as a
     * rollback's blocks change a tick or more after its command.
     */
    String until(String line, String shows) {
        // The deadline is set once, on the first try, so all the reruns together get WAIT and no
        // more.
        long end = System.nanoTime() + WAIT.toNanos();
        while (true) {
            // Output size is taken before each run, so only lines printed by this run are checked.
            int from = server.output().size();
            run(line);
            List<String> out = server.output();
            String printed = out.subList(from, out.size()).stream()
                    .filter(l -> l.startsWith("[game] ")).collect(Collectors.joining("\n"));
            // The loop reruns with no pause. On a match, or on timeout, the assertion decides the
            // result, so a timeout fails with the last printout and a match returns the printed
            // lines.
            if (printed.contains(shows) || System.nanoTime() > end) {
                assertTrue(printed.contains(shows), line + " printed " + printed + ", not " + shows);
                return printed;
            }
        }
    }

    /** Steve breaks, places, moves items, breaks a full chest and a sign; Alex sets things up. */
    void rollsBackAndRestores(boolean folia) throws Exception {
        start(folia);
        run("join Steve", "join Alex", "op Steve", "tp Steve 0 64 0", "tp Alex 0 64 0",
                "set 1 64 1 stone", "break Steve 1 64 1",
                "place Steve oak_planks 2 64 2",
                "set 3 64 3 chest", "open Alex 3 64 3", "put Alex dirt 10", "close Alex",
                "open Steve 3 64 3", "take Steve dirt 4", "put Steve diamond 2", "close Steve",
                "set 4 64 4 chest", "open Alex 4 64 4", "put Alex diamond 5", "close Alex",
                "break Steve 4 64 4",
                "set 5 64 5 oak_sign", "sign Steve 5 64 5 hello|world", "break Steve 5 64 5",
                "as Steve xr rollback t:1h r:10 u:Steve");
        // Four blocks, and the dirt and diamonds at the first chest.
        await("[to Steve] » Rolled back 6 blocks in ");
        // At 3 64 3, Alex put 10 dirt; Steve took 4 and added 2 diamonds, and undoing Steve's rows
        // leaves dirt x10. The full chest at 4 64 4 comes back with Alex's 5 diamonds.
        until("get 1 64 1", "world: minecraft:stone");
        until("get 2 64 2", "world: minecraft:air");
        until("get 3 64 3", "items: dirt x10");
        until("get 4 64 4", "minecraft:chest[facing=north,type=single,waterlogged=false] items: diamond x5");
        until("get 5 64 5", "front=[hello|world||]");
        // Block and container rows each fit one page, whatever second each change fell in.
        run("as Steve xr lookup t:1h r:10 a:block");
        await("Steve broke stone at 1 64 1 (undone)");
        run("as Steve xr lookup t:1h r:10 a:container");
        await("Steve took 4 dirt at 3 64 3 (undone)");
        await("Alex added 5 diamond at 4 64 4");
        assertFalse(server.output().stream().anyMatch(l -> l.contains("Alex added 5 diamond at 4 64 4 (undone)")));

        // Restore replays Steve's rows, so 3 64 3 holds 10 - 4 = 6 dirt plus 2 diamonds, and the
        // broken blocks become air again.
        run("as Steve xr restore t:1h r:10 u:Steve");
        await("[to Steve] » Restored 6 blocks in ");
        until("get 1 64 1", "world: minecraft:air");
        until("get 2 64 2", "world: minecraft:oak_planks");
        until("get 3 64 3", "items: dirt x6, diamond x2");
        until("get 4 64 4", "world: minecraft:air");
        until("get 5 64 5", "world: minecraft:air");
    }

    @Test
    void rollsBackAndRestoresOnPaper() throws Exception {
        rollsBackAndRestores(false);
    }

    @Test
    void rollsBackAndRestoresOnFolia() throws Exception {
        rollsBackAndRestores(true);
    }

    @Test
    void plansTheOldestBeforeForARollbackAndTheNewestAfterForARestore() throws Exception {
        start();
        run("join Steve", "join Alex", "op Steve", "tp Steve 0 64 0", "tp Alex 0 64 0",
                "set 1 64 1 stone", "break Steve 1 64 1", "place Steve dirt 1 64 1",
                "break Alex 1 64 1", "place Steve oak_planks 1 64 1",
                "set 3 64 3 chest", "open Steve 3 64 3", "put Steve dirt 5", "take Steve dirt 3",
                "put Steve diamond 1", "close Steve",
                "open Alex 3 64 3", "put Alex dirt 10", "close Alex",
                "as Steve xr rollback t:1h u:Steve");
        // 3 = one block position (1 64 1) plus Steve's net dirt and diamond changes at 3 64 3: put
        // 5 and take 3 give +2 dirt, and there is +1 diamond.
        await("[to Steve] » Rolled back 3 blocks in ");
        // Alex's break and his dirt stay; Steve's rows net +2 dirt and +1 diamond.
        until("get 1 64 1", "world: minecraft:stone");
        until("get 3 64 3", "items: dirt x10");
        run("as Steve xr restore t:1h u:Steve");
        await("[to Steve] » Restored 3 blocks in ");
        // Restore takes the "after" of Steve's newest row, oak planks, and puts his +2 dirt and +1
        // diamond back on top of Alex's 10.
        until("get 1 64 1", "world: minecraft:oak_planks");
        until("get 3 64 3", "items: dirt x12, diamond x1");
        run("as Steve xr rollback t:1h u:Alex");
        await("[to Steve] » Rolled back 2 blocks in ");
        // Alex's only block row was breaking the dirt, so its "before" is what returns, even
        // though Steve placed planks later; taking back Alex's 10 dirt leaves 2 dirt and 1
        // diamond.
        until("get 1 64 1", "world: minecraft:dirt");
        until("get 3 64 3", "items: dirt x2, diamond x1");
    }

    @Test
    void aSignThatFellOffWithABreakComesBackWithItsText() throws Exception {
        start();
        // The sign stands on stone, so breaking the stone takes the sign with it; the count of 2
        // is the stone plus the sign, and the sign must come back with its text.
        run("join Steve", "op Steve", "tp Steve 0 64 0", "set 6 63 6 stone", "set 6 64 6 oak_sign",
                "sign Steve 6 64 6 hello|world", "break Steve 6 63 6", "as Steve xr rollback t:1h");
        await("[to Steve] » Rolled back 2 blocks in ");
        until("get 6 64 6", "front=[hello|world||]");
    }

    @Test
    void refusesWithoutTimeOrPastTheLimitAndFromTheConsoleWithoutAWorld() throws Exception {
        config("max-radius: 100", "max-radius: 5");
        start();
        // max-radius is 5 here. Steve holds only xrewind.rollback, so r:6, #world and #global are
        // all refused by the same limit; after xrewind.rollback.global is granted, the last
        // #global line passes and finds nothing.
        run("join Steve", "perm Steve xrewind.rollback true", "tp Steve 0 64 0",
                "as Steve xr rollback r:5",
                "as Steve xr rollback t:1h r:6",
                "as Steve xr rollback t:1h r:#world",
                "as Steve xr rollback t:1h r:#global",
                "xr rollback t:1h",
                "xr rollback t:1h r:#world",
                "perm Steve xrewind.rollback.global true",
                "as Steve xr rollback t:1h r:#global");
        await("[to Steve] » Nothing to change.");
        List<String> steve = messages("Steve");
        // Index 1 is the reply to the line with no t:, and indexes 2 to 4 are the three refusals
        // for being past the limit, in the order sent.
        assertEquals("» Add a time, such as t:1h, so it can't reach further back than you meant.", steve.get(1));
        for (int i = 2; i <= 4; i++) {
            assertTrue(steve.get(i).startsWith("» That's past the 5-block limit."), steve.get(i));
        }
        List<String> console = ((StandInSender) server.console()).messages();
        assertEquals(List.of("» From the console, use r:#world with w:<world>, or r:#global.",
                "» From the console, use r:#world with w:<world>, or r:#global."), console);
        // Given a world with w:, the console's #world is accepted.
        run("xr rollback t:1h r:#world w:world");
        await("[console] » Nothing to change.");
    }

    @Test
    void previewsAppliesCancelsStaysSilentAndUndoes() throws Exception {
        start();
        run("join Steve", "join Alex", "op Steve", "tp Steve 0 64 0", "tp Alex 0 64 0",
                "set 1 64 1 stone", "break Steve 1 64 1",
                "as Steve xr rollback t:1h #preview");
        // A preview sends the rolled-back blocks to Steve alone: Alex and the real world still
        // have air until apply.
        await("[to Steve] » Previewing 1 blocks, for you only. [Apply] [Cancel]");
        until("view Steve 1 64 1", "Steve sees 1 64 1 world: minecraft:stone (sent)");
        until("view Alex 1 64 1", "Alex sees 1 64 1 world: minecraft:air (real)");
        until("get 1 64 1", "world: minecraft:air");
        run("as Steve xr apply");
        await("[to Steve] » Rolled back 1 blocks in ");
        until("get 1 64 1", "world: minecraft:stone");

        run("as Steve xr restore t:1h #preview");
        until("view Steve 1 64 1", "minecraft:air (sent)");
        run("as Steve xr cancel");
        await("[to Steve] » Preview cancelled. Nothing changed.");
        // Cancel sends Steve the real blocks again and leaves the world unchanged.
        until("view Steve 1 64 1", "minecraft:stone (sent)");
        until("get 1 64 1", "world: minecraft:stone");

        run("as Steve xr restore t:1h #silent");
        until("get 1 64 1", "world: minecraft:air");
        run("as Steve xr undo");
        await("[to Steve] » Undid 1 blocks in ");
        until("get 1 64 1", "world: minecraft:stone");
        run("as Steve xr undo");
        await("[to Steve] » Nothing to undo.");
        assertFalse(messages("Steve").stream().anyMatch(m -> m.contains("Restored")), "#silent said it was done");
    }

    @Test
    void showsProgressOnABigRollbackAndRefusesASecond() throws Exception {
        // Lowering the time budget from 10 to 1 ms per tick spreads the work over enough ticks for
        // a progress line to appear.
        config("ms-per-tick: 10", "ms-per-tick: 1");
        start();
        // Enough blocks that 1 ms a tick takes well over the second before the first progress line.
        List<String> lines = new ArrayList<>(List.of("join Steve", "op Steve", "tp Steve 0 64 0"));
        // 4 layers × 101 × 101 = 40,804 stones, the exact count the rollback must report after the
        // explosion.
        for (int y = 64; y <= 67; y++) {
            for (int x = -50; x <= 50; x++) {
                for (int z = -50; z <= 50; z++) {
                    lines.add("set " + x + " " + y + " " + z + " stone");
                }
            }
        }
        lines.add("explode tnt:Steve 0 64 0 75");
        lines.add("as Steve xr rollback t:1h r:60");
        // The same rollback is sent a second time while the first is still running, and it must be
        // refused.
        lines.add("as Steve xr rollback t:1h r:60");
        run(lines.toArray(String[]::new));
        await("[to Steve] » Another rollback is running. Wait for it to finish.");
        await("[to Steve] [action bar] Rolled back: ");
        await("[to Steve] » Rolled back 40,804 blocks in ");
        // The far corner of the top layer is checked, so the rollback is known to have reached the
        // end of its blocks.
        until("get 50 67 50", "world: minecraft:stone");
    }
}
