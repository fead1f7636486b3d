/*
 * Each test starts the server, edits the config if needed, acts out game events through console
 * verbs, and then runs a global console lookup of the last hour. lookup waits for the header with
 * the exact number of changes, and shows waits for each expected row. A missing or extra change
 * fails on the count, and a wrong change fails on its row.
 */
package co.callavan.xrewind;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Each log.* switch: the game's part played by the stand-in's verbs, then a lookup shows it. */
class LoggingTest extends ServerTest {

    /** A global lookup of the last hour from the console; waits for its header. */
    void lookup(String more, int count) {
        run("xr lookup r:#global t:1h " + more);
        // The header prints the number as it is, so one change reads "1 changes".
        await("Lookup: " + count + " changes");
    }

    /** Waits for each line of the lookup. */
    void shows(String... lines) {
        for (String line : lines) {
            await(line);
        }
    }

    @Test
    void blockBreaksAndWhatFallsOff() throws Exception {
        start();
        // The torch stood on the stone and drops with it, and that drop is logged as Steve's too.
        run("set 1 64 1 stone", "set 1 65 1 torch", "join Steve", "break Steve 1 64 1");
        lookup("", 2);
        shows("Steve broke stone at 1 64 1", "Steve broke torch at 1 65 1");
    }

    @Test
    void blockPlacesOfOneAndTwoBlocks() throws Exception {
        start();
        // The bed takes two blocks, with its other half at 4 64 3 as it faces east, making three
        // rows with the stone.
        run("join Steve", "place Steve stone 2 64 2", "place Steve red_bed[facing=east] 3 64 3");
        lookup("", 3);
        shows("Steve placed stone at 2 64 2", "Steve placed red_bed at 3 64 3", "Steve placed red_bed at 4 64 3");
    }

    @Test
    void explosionsOfMobsTntBedsAndAnchors() throws Exception {
        start();
        run("join Steve",
                // a creeper, and a torch that hung on the block it blew up
                "set 10 64 10 stone", "set 10 64 11 wall_torch[facing=south]", "explode creeper 10 64 10 0",
                "set 20 64 20 tnt", "set 21 64 20 dirt", "explode tnt:Steve 20 64 20 1",
                "set 30 64 30 red_bed[facing=east,part=foot]", "set 31 64 30 red_bed[facing=east,part=head]",
                "set 30 63 30 stone", "blockexplode red_bed 30 64 30 1",
                "set 40 64 40 respawn_anchor", "set 40 63 40 stone", "blockexplode respawn_anchor 40 64 40 1");
        // Five rows: two for the creeper, the dirt for the TNT Steve lit, and the stone under the
        // bed and under the anchor.
        lookup("", 5);
        shows("#creeper broke stone at 10 64 10", "#creeper broke wall_torch at 10 64 11",
                "Steve broke dirt at 21 64 20", "#bed broke stone at 30 63 30",
                "#respawn_anchor broke stone at 40 63 40");
    }

    @Test
    void fireBurnsAndPlayersLightIt() throws Exception {
        start();
        // Fire spreading to wood is credited to #fire, while fire a player lights counts as that
        // player's place.
        run("join Steve", "set 50 64 50 oak_planks", "burn 50 64 50", "ignite Steve 51 64 51");
        lookup("", 2);
        shows("#fire broke oak_planks at 50 64 50", "Steve placed fire at 51 64 51");
    }

    @Test
    void liquidsFlowAndBuckets() throws Exception {
        start();
        // Water flowing into the poppy breaks it. Emptying and filling a bucket log as a place and
        // a break, and on a waterloggable stair both log the stair itself.
        run("join Steve",
                "set 60 64 60 water", "set 61 63 60 dirt", "set 61 64 60 poppy", "flow 60 64 60 61 64 60",
                "bucket Steve empty water_bucket 62 64 62",
                "set 63 64 63 lava", "bucket Steve fill bucket 63 64 63",
                "set 64 64 64 oak_stairs", "bucket Steve empty water_bucket 64 64 64",
                "bucket Steve fill bucket 64 64 64");
        lookup("", 5);
        shows("#water broke poppy at 61 64 60", "Steve placed water at 62 64 62", "Steve broke lava at 63 64 63",
                "Steve placed oak_stairs at 64 64 64", "Steve broke oak_stairs at 64 64 64");
    }

    @Test
    void pistonsPushAndPull() throws Exception {
        start();
        // Each stroke of the sticky piston moves the stone one block, logged as a place at its new
        // spot and a break at its old one.
        run("set 70 64 70 sticky_piston[facing=east]", "set 71 64 70 stone",
                "piston 70 64 70 extend", "piston 70 64 70 retract");
        lookup("", 4);
        shows("#piston placed stone at 72 64 70", "#piston broke stone at 71 64 70",
                "#piston placed stone at 71 64 70", "#piston broke stone at 72 64 70");
    }

    @Test
    void mobsButNotSheepOrVillagers() throws Exception {
        start();
        // The enderman taking grass and the wither breaking stone are logged; a sheep or a
        // villager changing the grass is not.
        run("set 80 64 80 grass_block", "mob enderman 80 64 80 air",
                "set 81 64 80 stone", "mob wither 81 64 80 air",
                "set 82 64 80 grass_block", "mob sheep 82 64 80 dirt", "mob villager 82 64 80 dirt");
        lookup("", 2);
        shows("#enderman broke grass_block at 80 64 80", "#wither broke stone at 81 64 80");
    }

    @Test
    void signsChatAndCommands() throws Exception {
        // Chat and commands are off by default, so both are switched on first.
        config("chat: false", "chat: true", "commands: false", "commands: true");
        start();
        run("join Steve", "tp Steve 5 70 5", "set 90 64 90 oak_sign", "sign Steve 90 64 90 Hello| |World",
                "say Steve hello there", "as Steve help");
        lookup("a:sign,chat,command", 3);
        shows("Steve wrote Hello | World at 90 64 90", "Steve said hello there", "Steve ran /help at 5 70 5");
    }

    @Test
    void containersItemsInAndOut() throws Exception {
        start();
        // The diamond is put in and taken out within one opening, so only two rows show: the dirt
        // added and the dirt taken.
        run("join Steve", "set 95 64 95 chest", "open Steve 95 64 95", "put Steve dirt 10", "close Steve",
                "open Steve 95 64 95", "take Steve dirt 4", "put Steve diamond 1", "take Steve diamond 1",
                "close Steve");
        lookup("", 2);
        shows("Steve added 10 dirt at 95 64 95", "Steve took 4 dirt at 95 64 95");
    }

    @Test
    void hoppersMoveItems() throws Exception {
        config("hoppers: false", "hoppers: true");
        start();
        // One hopper move logs twice, as a take from the chest and an add to the hopper; with
        // Steve's add that makes three rows.
        run("join Steve", "set 95 64 95 chest", "set 96 64 95 hopper",
                "open Steve 95 64 95", "put Steve dirt 3", "close Steve", "hopper 95 64 95 96 64 95 dirt 2");
        lookup("", 3);
        shows("#hopper took 2 dirt at 95 64 95", "#hopper added 2 dirt at 96 64 95");
    }

    @Test
    void killsByPlayers() throws Exception {
        start();
        run("join Steve", "kill Steve zombie 100 64 100");
        lookup("", 1);
        shows("Steve killed zombie at 100 64 100");
    }

    @Test
    void clicksAndLeafDecay() throws Exception {
        config("clicks: false", "clicks: true", "leaf-decay: false", "leaf-decay: true");
        start();
        // Only right clicks on the door, lever and button count, giving three uses plus the
        // decayed leaves.
        run("join Steve", "set 105 63 105 stone", "set 106 63 105 stone", "set 107 63 105 stone",
                "set 105 64 105 oak_door[half=lower]", "set 105 65 105 oak_door[half=upper]",
                "set 106 64 105 lever[face=floor]", "set 107 64 105 stone_button[face=floor]",
                "click Steve right 105 64 105", "click Steve right 106 64 105", "click Steve right 107 64 105",
                // neither a left click nor a block that isn't a switch is a use
                "click Steve left 106 64 105", "click Steve right 105 63 105",
                "set 110 64 110 oak_leaves", "decay 110 64 110");
        lookup("a:block,click", 4);
        shows("Steve used oak_door at 105 64 105", "Steve used lever at 106 64 105",
                "Steve used stone_button at 107 64 105", "#decay broke oak_leaves at 110 64 110");
    }

    @Test
    void sessionsJoinAndQuit() throws Exception {
        start();
        run("join Steve", "tp Steve 5 70 5", "quit Steve");
        lookup("a:session", 2);
        // A session row ends with where it happened: the join at 0 64 0, and the quit where Steve
        // was moved to.
        assertTrue(await("ago Steve joined").endsWith("at 0 64 0"));
        assertTrue(await("ago Steve quit").endsWith("at 5 70 5"));
    }

    @Test
    void excludedWorldsLogNothing() throws Exception {
        config("excluded-worlds: []", "excluded-worlds: [world_nether]");
        start();
        // Steve's break in world_nether is skipped, so only the one in world shows.
        run("join Steve", "set 1 64 1 stone", "set 2 64 2 stone world_nether", "break Steve 1 64 1",
                "tp Steve 0 64 0 world_nether", "break Steve 2 64 2");
        lookup("", 1);
        shows("Steve broke stone at 1 64 1");
    }

    @Test
    void hoppersClicksDecayChatAndCommandsAreOffByDefault() throws Exception {
        start();
        // Of all these, only the container add is logged under the defaults.
        run("join Steve", "set 95 64 95 chest", "set 96 64 95 hopper",
                "open Steve 95 64 95", "put Steve dirt 3", "close Steve", "hopper 95 64 95 96 64 95 dirt 2",
                "set 106 63 105 stone", "set 106 64 105 lever[face=floor]", "click Steve right 106 64 105",
                "set 110 64 110 oak_leaves", "decay 110 64 110", "say Steve hello", "as Steve help");
        lookup("a:block,click,container,chat,command", 1);
        shows("Steve added 3 dirt at 95 64 95");
    }
}
