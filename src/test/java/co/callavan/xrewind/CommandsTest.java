/*
 * Starts the test server and drives xRewind through console and player lines, checking the printed
 * replies, the world, tab completion and the written config. Most checks go through reply. It
 * marks where the output stood before a command, polls every 10 ms until a line holding the wanted
 * text appears or WAIT runs out, and returns only the new lines. awaitNth counts matches over all
 * output instead, for lines that appear more than once. config takes pairs of old and new text.
 */
package co.callavan.xrewind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.xrewind.config.XRConfig;
import co.callavan.xrewind.core.UpdateCheckerSettings;
import co.callavan.xrewind.core.config.Comment;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Lookups, the inspector, status, reload, the command list and completion, and the config. */
class CommandsTest extends ServerTest {

    /**
     * Runs a console line; the lines printed from then on, up to the first containing {@code last},
     * without xRewind's own log lines (they come at any time).
     */
    List<String> reply(String line, String last) throws InterruptedException {
        // Taken before the command runs, so lines printed earlier never match.
        int from = server.output().size();
        run(line);
        long deadline = System.nanoTime() + WAIT.toNanos();
        while (true) {
            List<String> out = server.output();
            for (int i = from; i < out.size(); i++) {
                if (out.get(i).contains(last)) {
                    // The matching line is kept as the last element, which the tests read with
                    // getLast.
                    return out.subList(from, i + 1).stream().filter(each -> !each.startsWith("[xRewind] ")).toList();
                }
            }
            // On a timeout the failure shows every line printed since the command.
            assertTrue(System.nanoTime() < deadline, "no \"" + last + "\" after " + line + ": " + out.subList(from, out.size()));
            Thread.sleep(10);
        }
    }

    static long count(List<String> lines, String text) {
        return lines.stream().filter(line -> line.contains(text)).count();
    }

    /** The nth (from 1) printed line containing {@code text}, waiting for it. */
    void awaitNth(String text, int n) throws InterruptedException {
        long deadline = System.nanoTime() + WAIT.toNanos();
        // Counts over the whole output, so matches printed before this call also count toward n.
        while (count(server.output(), text) < n) {
            assertTrue(System.nanoTime() < deadline, "fewer than " + n + " \"" + text + "\"");
            Thread.sleep(10);
        }
    }

    @Test
    void lookupFiltersPagesAndRefuses() throws Exception {
        start();
        run("join Steve", "op Steve", "join Alex", "perm Alex xrewind.lookup true");
        // set alone logs nothing, so each break by Steve adds one row, eight in all.
        for (int x = 1; x <= 8; x++) {
            run("set " + x + " 64 1 stone", "break Steve " + x + " 64 1");
        }
        run("place Steve dirt 20 64 20", "set 30 64 30 oak_planks", "break Alex 30 64 30");

        // The ten changes come newest first, with seven rows on page one; the oldest break, at 1
        // 64 1, falls to page two.
        List<String> first = reply("as Steve xr lookup t:1h", "Page 1 of 2");
        assertTrue(first.contains("[to Steve] » Lookup: 10 changes"), first.toString());
        assertEquals(7, count(first, " ago "));
        assertEquals("[to Steve] » Looking...", first.getFirst());
        // Index 2 is the first row after the waiting line and the header, and Alex's break is the
        // newest change.
        assertTrue(first.get(2).endsWith("s ago Alex broke oak_planks at 30 64 30"), first.toString());
        assertEquals(0, count(first, "stone at 1 64 1"));
        assertEquals(1, count(reply("as Steve xr page 2", "Page 2 of 2"), "Steve broke stone at 1 64 1"));

        assertTrue(reply("as Steve xr lookup u:alex", "Alex broke oak_planks at 30 64 30").contains("[to Steve] » Lookup: 1 changes"));
        // e: leaves out both stone and Alex, so only Steve's dirt place is left.
        assertTrue(reply("as Steve xr lookup e:stone,alex", "Steve placed dirt at 20 64 20").contains("[to Steve] » Lookup: 1 changes"));
        // Of the rows touching oak_planks, only Alex's break passes a:-block.
        assertEquals(1, count(reply("as Steve xr lookup a:-block i:oak_planks", "Alex broke oak_planks"), "Lookup: 1 changes"));
        // Steve joins at 0 64 0, so r:3 takes in the breaks at x 1 to 3.
        reply("as Steve xr lookup r:3 #count", "[to Steve] » Lookup: 3 changes");
        // #count sends the header alone: no row reaches past it into the next reply.
        assertEquals(0, count(reply("as Steve xr lookup w:world_nether", "[to Steve] » Nothing found."), " ago "));
        // near's five blocks take in the breaks at x 1 to 5; the dirt at 20 and the planks at 30
        // lie outside.
        List<String> near = reply("as Steve xr near", "Steve broke stone at 1 64 1");
        assertTrue(near.contains("[to Steve] » Lookup: 5 changes"), near.toString());

        // The console has no position, so a lookup from it needs a world or the global range.
        reply("xr lookup t:1h", "[console] » From the console, add w:<world> or r:#global.");
        assertTrue(reply("xr lookup w:world u:alex", "ago Alex broke oak_planks at 30 64 30").getLast().startsWith("[console] "));
        reply("xr lookup r:#global #count", "[console] » Lookup: 10 changes");

        // Alex has run no lookup yet, so there is no result to page through.
        reply("as Alex xr page 2", "[to Alex] » Look something up first, then use /xrewind page.");
        reply("as Alex xr lookup a:chat", "[to Alex] » You don't have permission to do that.");
        run("perm Alex xrewind.lookup.chat true");
        // Once the chat node is granted, a:command passes the permission check and finds nothing
        // to show.
        reply("as Alex xr lookup a:command", "[to Alex] » Nothing found.");

        // Pairs of a bad token and its message; each goes after a valid t:1h, so only that token
        // is refused.
        String[][] wrong = {{"t:abc", "\"abc\" isn't a time."}, {"r:-5", "r:-5 isn't a radius."},
                {"a:foo", "a:foo isn't an action."}, {"i:foo", "foo isn't a block or an item."},
                {"foo", "foo isn't a parameter."}, {"#foo", "#foo isn't a flag."}, {"q:1", "q: isn't a parameter."},
                {"u:", "u: needs something after the colon."}};
        for (String[] each : wrong) {
            reply("as Steve xr lookup t:1h " + each[0], "[to Steve] » " + each[1]);
        }
        reply("as Steve xr page x", "[to Steve] » Usage: /xrewind page <number>");
    }

    @Test
    void inspectorShowsHistoryAndCancels() throws Exception {
        start();
        // 1 64 1 ends as dirt after Steve's break and place, and 3 64 1 ends as air after his
        // break.
        run("join Steve", "op Steve", "set 1 64 1 stone", "break Steve 1 64 1", "place Steve dirt 1 64 1",
                "set 3 64 1 stone", "break Steve 3 64 1");
        reply("as Steve xr inspect", "[to Steve] » Inspector on.");

        // With the inspector on, a break shows that block's history and is cancelled, so the dirt
        // stays.
        List<String> left = reply("break Steve 1 64 1", "Steve broke stone at 1 64 1");
        assertTrue(left.contains("[to Steve] » History of 1 64 1 in world"), left.toString());
        assertEquals(1, count(left, "Steve placed dirt at 1 64 1"));
        assertEquals(1, count(left, "cancelled"));
        assertEquals(1, count(reply("click Steve right 1 64 1", "Steve broke stone at 1 64 1"), "History of 1 64 1"));
        reply("get 1 64 1", "[game] 1 64 1 world: minecraft:dirt");

        // Placing against 3 64 1 shows its history; the place is cancelled and the air stays.
        List<String> placed = reply("place Steve oak_planks 3 64 1", "Steve broke stone at 3 64 1");
        assertTrue(placed.contains("[to Steve] » History of 3 64 1 in world"), placed.toString());
        assertEquals(1, count(placed, "[game] place was cancelled"));
        reply("get 3 64 1", "[game] 3 64 1 world: minecraft:air");

        reply("as Steve xr inspect", "[to Steve] » Inspector off.");
        reply("break Steve 1 64 1", "[game] Steve broke minecraft:dirt at 1 64 1");
    }

    @Test
    void statusCountsAndReloadAppliesConfig() throws Exception {
        start();
        run("join Steve", "op Steve", "set 1 64 1 stone", "break Steve 1 64 1");
        reply("as Steve xr lookup", "Steve broke stone at 1 64 1");
        // Two changes are saved: Steve's break and his join, since sessions are logged by default.
        String status = reply("xr status", "[console] » Storage").getLast();
        assertTrue(status.contains("Saved since startup: 2 changes. Waiting: 0.\nLast batch: "), status);
        assertTrue(status.endsWith("\nProblem: none"), status);

        // Block breaks stop being logged, and the header and the prefix change.
        config("  block-break: true", "  block-break: false", "header: '<prefix>Lookup: ", "header: '<prefix>Found: ",
                "prefix: '<#B48CFF>»</#B48CFF> '", "prefix: '<red>[XR]</red> '");
        reply("as Steve xr reload", "[to Steve] [XR] Reloaded the config.");
        run("set 2 64 1 stone", "break Steve 2 64 1", "place Steve dirt 3 64 1");
        // Found: 2 is the first break and the dirt place; the break at 2 64 1 came after logging
        // stopped.
        List<String> after = reply("as Steve xr lookup", "Steve broke stone at 1 64 1");
        assertTrue(after.contains("[to Steve] [XR] Found: 2 changes"), after.toString());
        assertEquals(0, count(after, "at 2 64 1"));

        // A new table prefix points at tables with no rows, so the same database then finds
        // nothing.
        config("table-prefix: xrewind_", "table-prefix: fresh_");
        reply("xr reload", "[console] [XR] Reloaded the config.");
        // The second storage line is the one the reload prints.
        awaitNth("Storage ready: the SQLite database history.db", 2);
        reply("as Steve xr lookup", "[to Steve] [XR] Nothing found.");
    }

    @Test
    void listsAndCompletesWhatTheSenderMayUse() throws Exception {
        start();
        run("join Steve", "op Steve", "join Alex", "perm Alex xrewind.lookup true", "join Bob");
        List<String> alex = reply("as Alex xrewind", "/xrewind near - What changed within 5 blocks");
        assertEquals(List.of("[to Alex] » xRewind 1.0.0", "/xrewind lookup", "/xrewind page <number>", "/xrewind near"),
                alex.stream().map(line -> line.replaceFirst(" \\[.*| - .*", "").replace("[to Alex] /", "/")).toList());
        // Steve, an op, gets fourteen lines, up to the reload entry.
        assertEquals(14, reply("as Steve xr", "/xrewind reload - Read the config again.").size());
        reply("as Bob xr", "[to Bob] » You don't have permission to do that.");

        var map = server.getCommandMap();
        var steve = server.game().player("Steve");
        // Completion offers Alex only the commands his lookup node allows.
        assertEquals(List.of("lookup", "page", "near"), map.tabComplete(server.game().player("Alex"), "xr "));
        assertEquals(List.of("restore", "reload"), map.tabComplete(steve, "xrewind re"));
        assertEquals(Set.of("u:Steve", "u:Alex", "u:Bob"), Set.copyOf(map.tabComplete(steve, "xr lookup u:")));
        assertEquals(List.of("a:+block", "a:+container", "a:+session"), map.tabComplete(steve, "xr l t:1h a:+"));
        assertEquals(List.of("#preview", "#count", "#silent"), map.tabComplete(steve, "xr lookup #"));
    }

    @Test
    void configIsWrittenAndBadValuesFallBack() throws Exception {
        // The first start writes the default update-check address: a proxy on a closed port of this
        // machine keeps that check here.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
        try {
            Files.createDirectories(configFile().getParent());
            // An empty config makes the first start write every default into it.
            Files.writeString(configFile(), "");
            start();
            await("Couldn't check for a new version at " + UpdateCheckerSettings.DEFAULTS.url());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        String written = Files.readString(configFile());
        assertTrue(written.startsWith("# xRewind: every change, logged. Any of it, undone.\n# Docs: "), written);
        // Every @Comment of the config records must appear in the written file.
        assertComments(written, XRConfig.class);
        server.stop();

        // Swaps in a local update address, an unknown storage type, a value that isn't a number
        // and one out of range.
        config(UpdateCheckerSettings.DEFAULTS.url(), "http://127.0.0.1:1/version", "type: sqlite", "type: postgres",
                "ms-per-tick: 10", "ms-per-tick: ten", "keep-days: 30", "keep-days: 99999");
        start();
        await("config.yml: storage.type should be one of sqlite, mysql, not \"postgres\"; using the default.");
        await("config.yml: rollback.ms-per-tick should be a whole number, not \"ten\"; using the default.");
        // 99999 is past the top of keep-days' range, 10000, so the default is used.
        await("config.yml: purge.keep-days should be from 0 to 10000, not 99999; using the default.");
        // The storage type fell back to its default, so SQLite is what starts.
        await("Storage ready: the SQLite database history.db");
    }

    /** Every {@code @Comment} line of the record and the records in it is in the file. */
    static void assertComments(String file, Class<?> type) {
        for (var component : type.getRecordComponents()) {
            Comment comment = component.getAnnotation(Comment.class);
            // A component with no @Comment adds no lines.
            for (String line : comment == null ? new String[0] : comment.value()) {
                // A value may hold several lines joined by newlines; each must appear on its own
                // line after "# ".
                for (String part : line.split("\n")) {
                    assertTrue(file.contains("# " + part + "\n"), "no comment: " + part);
                }
            }
            if (component.getType().isRecord()) {
                assertComments(file, component.getType());
            }
        }
    }
}
