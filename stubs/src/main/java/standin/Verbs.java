// Stand-in for Paper's server, written from this project's callers.
package standin;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.ExplosionResult;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * The console verbs that play the players and the game (design.md part 4). Each fires the events
 * the game fires for that action, on the thread it fires them on, and then, unless a listener
 * cancelled it, changes the world. What happened is printed as one "[game] ..." line. `wait <seconds>` and
 * `advance <seconds>` (moves the async timer's clock forward) are StandInServer.run's.
 */
public final class Verbs {
    private static final Set<String> VERBS = Set.of("join", "quit", "op", "deop", "perm", "tp", "as", "say",
            "set", "get", "break", "place", "click", "bucket", "ignite", "sign", "open", "put", "take", "close",
            "kill", "explode", "blockexplode", "burn", "flow", "piston", "mob", "hopper", "decay", "view");

    /** A mistake in the line; printed as it is. */
    private static final class Problem extends RuntimeException {
        Problem(String message) {
            super(message, null, false, false);
        }
    }

    private final StandInServer server;
    private final Game game;
    private final String[] words;

    private Verbs(StandInServer server, String[] words) {
        this.server = server;
        this.game = server.game();
        this.words = words;
    }

    /**
     * Runs one console line on the main thread if its first word is a stand-in verb, and returns
     * true; false otherwise, so the server runs it as a console command.
     */
    public static boolean run(StandInServer server, String line) {
        String[] words = line.strip().split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        if (!VERBS.contains(verb)) return false;
        try {
            new Verbs(server, words).run(verb);
        } catch (Problem problem) {
            server.print("[game] " + verb + ": " + problem.getMessage());
        } catch (RuntimeException e) {
            server.print("[game] " + verb + " failed: " + e);
        }
        return true;
    }

    private void run(String verb) {
        switch (verb) {
            case "join" -> join();
            case "quit" -> quit();
            case "op", "deop" -> op(verb.equals("op"));
            case "perm" -> perm();
            case "tp" -> tp();
            case "as" -> as();
            case "say" -> say();
            case "set" -> set();
            case "get" -> get();
            case "break" -> breakBlock();
            case "place" -> place();
            case "click" -> click();
            case "bucket" -> bucket();
            case "ignite" -> ignite();
            case "sign" -> sign();
            case "open" -> open();
            case "put", "take" -> putTake(verb.equals("put"));
            case "close" -> close();
            case "kill" -> kill();
            case "explode" -> explode();
            case "blockexplode" -> blockExplode();
            case "burn" -> burn();
            case "flow" -> flow();
            case "piston" -> piston();
            case "mob" -> mob();
            case "hopper" -> hopper();
            case "decay" -> decay();
            case "view" -> view();
            default -> throw new IllegalStateException(verb);
        }
    }

    // ---- reading the line

    private void need(int count, String usage) {
        if (words.length < count) throw new Problem("usage: " + usage);
    }

    private String word(int i) {
        return i < words.length ? words[i] : null;
    }

    private String rest(int from) {
        return String.join(" ", Arrays.copyOfRange(words, Math.min(from, words.length), words.length));
    }

    private int number(int i) {
        try {
            return Integer.parseInt(words[i]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            throw new Problem("'" + word(i) + "' isn't a whole number");
        }
    }

    /** The world named by word i, or "world" when there is no word i. */
    private GameWorld world(int i) {
        if (i >= words.length) return (GameWorld) game.worlds().getFirst();
        var world = (GameWorld) game.world(words[i]);
        if (world == null) throw new Problem("no world named " + words[i]);
        return world;
    }

    private GameBlock block(GameWorld world, int i) {
        return (GameBlock) world.getBlockAt(number(i), number(i + 1), number(i + 2));
    }

    private GamePlayer online(int i) {
        var player = (GamePlayer) game.player(words[i]);
        if (player == null) throw new Problem(words[i] + " isn't online");
        return player;
    }

    private GameData blockData(String text) {
        try {
            return GameData.parse(text.toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new Problem(e.getMessage());
        }
    }

    private static Material item(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null || !m.isItem() || m.isAir()) throw new Problem(name + " isn't an item");
        return m;
    }

    private static EntityType entity(String name) {
        EntityType type = EntityType.fromName(name);
        if (type == null || type == EntityType.PLAYER) throw new Problem(name + " isn't a kind of mob or thing");
        return type;
    }

    // ---- output

    private void report(String text) {
        server.print("[game] " + text);
    }

    private static String at(Block b) {
        return b.getX() + " " + b.getY() + " " + b.getZ();
    }

    private static String key(org.bukkit.Keyed thing) {
        return thing.getKey().getKey();
    }

    private <T extends Event> T fire(T event) {
        return server.fire(event);
    }

    private boolean cancelled(org.bukkit.event.Cancellable event, String what) {
        if (event.isCancelled()) report(what + " was cancelled");
        return event.isCancelled();
    }

    // ---- players

    private void join() {
        need(2, "join <player>");
        GamePlayer player = game.known(words[1]);
        if (player.isOnline()) throw new Problem(player.getName() + " is already online");
        player.online(true);
        var event = fire(new PlayerJoinEvent(player,
                Component.text(player.getName() + " joined the game", NamedTextColor.YELLOW)));
        broadcast(event.joinMessage());
    }

    private void quit() {
        need(2, "quit <player>");
        GamePlayer player = online(1);
        var event = fire(new PlayerQuitEvent(player,
                Component.text(player.getName() + " left the game", NamedTextColor.YELLOW),
                PlayerQuitEvent.QuitReason.DISCONNECTED));
        game.close(player, InventoryCloseEvent.Reason.DISCONNECT);
        player.online(false);
        broadcast(event.quitMessage());
    }

    /** To everyone online, and the console's log. */
    private void broadcast(Component message) {
        if (message == null) return;
        server.print(PlainTextComponentSerializer.plainText().serialize(message));
        for (var player : game.players()) player.sendMessage(message);
    }

    private void op(boolean op) {
        need(2, (op ? "op" : "deop") + " <player>");
        GamePlayer player = game.known(words[1]);
        player.setOp(op);
        report(op ? "Made " + player.getName() + " a server operator" : player.getName() + " is no longer an operator");
    }

    private void perm() {
        need(4, "perm <player> <node> true|false");
        if (!words[3].equals("true") && !words[3].equals("false")) throw new Problem("say true or false, not " + words[3]);
        game.known(words[1]).perm(words[2], Boolean.parseBoolean(words[3]));
        report(words[1] + " has " + words[2] + " " + words[3]);
    }

    private void tp() {
        need(5, "tp <player> x y z [world]");
        GamePlayer player = online(1);
        GameWorld world = words.length > 5 ? world(5) : (GameWorld) player.getWorld();
        player.teleport(new Location(world, number(2) + 0.5, number(3), number(4) + 0.5));
        report(player.getName() + " is at " + number(2) + " " + number(3) + " " + number(4) + " " + world.getName());
    }

    /** A player types a command: the preprocess event, then the command unless it was cancelled. */
    private void as() {
        need(3, "as <player> <command>");
        GamePlayer player = online(1);
        String typed = rest(2);
        if (!typed.startsWith("/")) typed = "/" + typed;
        var event = fire(new PlayerCommandPreprocessEvent(player, typed));
        if (event.isCancelled()) return;
        String line = event.getMessage().startsWith("/") ? event.getMessage().substring(1) : event.getMessage();
        // The server answers an unknown command itself.
        server.dispatchCommand(player, line);
    }

    /** Chat is fired off the main thread, as the game does; the line waits for it. */
    private void say() {
        need(3, "say <player> <text>");
        GamePlayer player = online(1);
        Component message = Component.text(rest(2));
        Set<Audience> viewers = new HashSet<>(game.players());
        viewers.add(server.console());
        var chat = Thread.ofPlatform().name("Async Chat Thread").start(() -> {
            var event = fire(new AsyncChatEvent(true, player, viewers, ChatRenderer.defaultRenderer(),
                    message, message, null));
            if (event.isCancelled()) return;
            for (Audience viewer : event.viewers())
                viewer.sendMessage(event.renderer().render(player, Component.text(player.getName()), event.message(), viewer));
        });
        try {
            if (!chat.join(java.time.Duration.ofSeconds(10))) report("chat is still being handled");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- looking at and setting blocks, without events

    private void set() {
        need(5, "set x y z <block> [world]");
        GameWorld world = world(5);
        GameBlock block = block(world, 1);
        GameData data = blockData(words[4]);
        world.put(block.x(), block.y(), block.z(), data);
        report("set " + at(block) + " " + world.getName() + " to " + data.getAsString());
    }

    private void get() {
        need(4, "get x y z [world]");
        GameWorld world = world(4);
        GameBlock block = block(world, 1);
        report(at(block) + " " + world.getName() + ": " + describe(block));
    }

    /** The block's data, and its items or sign text. */
    private static String describe(GameBlock block) {
        var out = new StringBuilder(block.getBlockData().getAsString());
        BlockState state = block.getState(false);
        if (state instanceof GameState.GameContainer container)
            out.append(" items: ").append(container.own().describe());
        if (state instanceof GameState.GameSign sign) out.append(" ").append(sign.describe());
        return out.toString();
    }

    private void view() {
        need(5, "view <player> x y z");
        GamePlayer player = online(1);
        GameBlock block = block((GameWorld) player.getWorld(), 2);
        report(player.getName() + " sees " + at(block) + " " + block.getWorld().getName() + ": "
                + player.sees(block).getAsString() + (player.shownFake(block) ? " (sent)" : " (real)"));
    }

    // ---- a player's hands

    private void breakBlock() {
        need(5, "break <player> x y z");
        GamePlayer player = online(1);
        GameBlock block = block((GameWorld) player.getWorld(), 2);
        GameData data = block.world().data(block.x(), block.y(), block.z());
        if (data.getMaterial().isAir()) throw new Problem("nothing to break at " + at(block));
        // Breaking starts with a left click on the block.
        var click = fire(new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, null, block, BlockFace.UP, EquipmentSlot.HAND));
        if (click.useInteractedBlock() == Event.Result.DENY) {
            report(player.getName() + "'s click on " + at(block) + " was cancelled");
            return;
        }
        if (cancelled(fire(new BlockBreakEvent(block, player)), "break")) return;
        // A waterlogged block leaves its water behind.
        remove(block, data);
        game.physics(List.of(block));
        report(player.getName() + " broke " + data.getAsString() + " at " + at(block));
    }

    /** Takes a block away (and what it held); a waterlogged one leaves water. */
    private static void remove(GameBlock block, GameData data) {
        boolean wet = data.has("waterlogged") && data.isWaterlogged();
        block.world().put(block.x(), block.y(), block.z(), wet ? GameData.of(Material.WATER) : GameWorld.AIR);
    }

    /** The item a block is placed from. */
    private static Material itemOf(Material block) {
        return switch (block) {
            case WALL_TORCH -> Material.TORCH;
            case REDSTONE_WALL_TORCH -> Material.REDSTONE_TORCH;
            case OAK_WALL_SIGN -> Material.OAK_SIGN;
            case WATER -> Material.WATER_BUCKET;
            case LAVA -> Material.LAVA_BUCKET;
            case POWDER_SNOW -> Material.POWDER_SNOW_BUCKET;
            case FIRE -> Material.FLINT_AND_STEEL;
            case PISTON_HEAD -> Material.PISTON;
            default -> block.isItem() ? block : Material.STONE;
        };
    }

    /**
     * Sets the block (a bed or door sets both its parts), fires the place event once the world
     * holds it, as the game does, and puts back what was there if a listener cancelled it.
     */
    private void place() {
        need(6, "place <player> <block> x y z");
        GamePlayer player = online(1);
        GameData data = blockData(words[2]);
        GameBlock block = block((GameWorld) player.getWorld(), 3);
        List<GameBlock> blocks = new ArrayList<>(List.of(block));
        List<GameData> datas = new ArrayList<>(List.of(data));
        Material m = data.getMaterial();
        if (Tag.BEDS.isTagged(m)) {
            datas.set(0, data.with("part", "foot"));
            blocks.add((GameBlock) block.getRelative(data.getFacing()));
            datas.add(data.with("part", "head"));
        } else if (Tag.DOORS.isTagged(m)) {
            datas.set(0, data.with("half", "lower"));
            blocks.add((GameBlock) block.getRelative(BlockFace.UP));
            datas.add(data.with("half", "upper"));
        }
        List<BlockState> replaced = new ArrayList<>();
        for (GameBlock b : blocks) {
            GameData there = b.world().data(b.x(), b.y(), b.z());
            if (!Game.passable(there)) throw new Problem("can't place at " + at(b) + ": " + there.getAsString() + " is there");
            replaced.add(b.getState());
        }
        for (int i = 0; i < blocks.size(); i++) {
            GameBlock b = blocks.get(i);
            GameData d = datas.get(i);
            // Placed into still water, a block that can hold water does.
            GameData there = b.world().data(b.x(), b.y(), b.z());
            if (d.has("waterlogged") && there.getMaterial() == Material.WATER && "0".equals(there.get("level")))
                d = d.with("waterlogged", "true");
            b.world().put(b.x(), b.y(), b.z(), d);
        }
        if (!Game.supported(block, block.world().data(block.x(), block.y(), block.z()))) {
            putBack(replaced);
            throw new Problem(m.getKey().getKey() + " needs something to hold it at " + at(block));
        }
        var item = new ItemStack(itemOf(m));
        // The block placed against is always taken as the one below, where the game uses the block
        // the player clicked.
        Block against = block.getRelative(BlockFace.DOWN);
        BlockPlaceEvent event = blocks.size() > 1
                ? new BlockMultiPlaceEvent(replaced, against, item, player, true)
                : new BlockPlaceEvent(block, replaced.getFirst(), against, item, player, true, EquipmentSlot.HAND);
        fire(event);
        if (event.isCancelled() || !event.canBuild()) {
            putBack(replaced);
            report("place was cancelled");
            return;
        }
        game.physics(blocks);
        report(player.getName() + " placed " + datas.getFirst().getAsString() + " at " + at(block));
    }

    private static void putBack(List<BlockState> states) {
        for (BlockState state : states) {
            var b = (GameBlock) state.getBlock();
            b.world().put(b.x(), b.y(), b.z(), state.getBlockData());
        }
    }

    /** A click; a right click then uses the block: a door or gate opens or shuts, a lever flips, a button presses. */
    private void click() {
        need(6, "click <player> left|right x y z [held item]");
        GamePlayer player = online(1);
        Action action = switch (words[2].toLowerCase(Locale.ROOT)) {
            case "left" -> Action.LEFT_CLICK_BLOCK;
            case "right" -> Action.RIGHT_CLICK_BLOCK;
            default -> throw new Problem("left or right, not " + words[2]);
        };
        GameBlock block = block((GameWorld) player.getWorld(), 3);
        ItemStack held = words.length > 6 ? new ItemStack(item(words[6])) : null;
        var event = fire(new PlayerInteractEvent(player, action, held, block, BlockFace.UP, EquipmentSlot.HAND));
        GameData data = block.world().data(block.x(), block.y(), block.z());
        String what = player.getName() + " " + words[2].toLowerCase(Locale.ROOT) + "-clicked " + data.getAsString() + " at " + at(block);
        if (event.useInteractedBlock() == Event.Result.DENY) {
            report(what + ", cancelled");
            return;
        }
        if (action != Action.RIGHT_CLICK_BLOCK) {
            report(what);
            return;
        }
        GameData used = null;
        if (data.has("open") && block.getType() != Material.IRON_DOOR) used = data.with("open", String.valueOf(!data.isOpen()));
        else if (data.getMaterial() == Material.LEVER) used = data.with("powered", String.valueOf(!data.isPowered()));
        else if (Tag.BUTTONS.isTagged(data.getMaterial())) used = data.with("powered", "true");
        if (used == null) {
            report(what);
            return;
        }
        block.world().put(block.x(), block.y(), block.z(), used);
        if (Tag.DOORS.isTagged(data.getMaterial())) {
            // A door's other half opens with it.
            var other = (GameBlock) block.getRelative("lower".equals(data.get("half")) ? BlockFace.UP : BlockFace.DOWN);
            GameData half = other.world().data(other.x(), other.y(), other.z());
            if (half.getMaterial() == data.getMaterial())
                other.world().put(other.x(), other.y(), other.z(), half.with("open", used.get("open")));
        }
        report(what + ", now " + used.getAsString());
    }

    private void bucket() {
        need(7, "bucket <player> empty|fill <bucket> x y z");
        GamePlayer player = online(1);
        GameBlock block = block((GameWorld) player.getWorld(), 4);
        GameData there = block.world().data(block.x(), block.y(), block.z());
        boolean wet = there.has("waterlogged");
        GameData after;
        if (words[2].equalsIgnoreCase("empty")) {
            Material bucket = item(words[3]);
            Material liquid = switch (bucket) {
                case WATER_BUCKET -> Material.WATER;
                case LAVA_BUCKET -> Material.LAVA;
                case POWDER_SNOW_BUCKET -> Material.POWDER_SNOW;
                default -> throw new Problem(words[3] + " holds nothing to pour");
            };
            if (wet && liquid == Material.WATER && !there.isWaterlogged()) after = there.with("waterlogged", "true");
            else if (Game.passable(there)) after = GameData.of(liquid);
            else throw new Problem("can't pour into " + there.getAsString() + " at " + at(block));
            var event = fire(new PlayerBucketEmptyEvent(player, block, block.getRelative(BlockFace.DOWN), BlockFace.UP,
                    bucket, new ItemStack(Material.BUCKET), EquipmentSlot.HAND));
            if (cancelled(event, "bucket")) return;
        } else if (words[2].equalsIgnoreCase("fill")) {
            Material filled;
            if (wet && there.isWaterlogged()) {
                after = there.with("waterlogged", "false");
                filled = Material.WATER_BUCKET;
            } else if ((there.getMaterial() == Material.WATER || there.getMaterial() == Material.LAVA)
                    && "0".equals(there.get("level"))) {
                after = GameWorld.AIR;
                filled = there.getMaterial() == Material.WATER ? Material.WATER_BUCKET : Material.LAVA_BUCKET;
            } else if (there.getMaterial() == Material.POWDER_SNOW) {
                after = GameWorld.AIR;
                filled = Material.POWDER_SNOW_BUCKET;
            } else {
                throw new Problem("nothing to fill a bucket from at " + at(block) + ": " + there.getAsString());
            }
            var event = fire(new PlayerBucketFillEvent(player, block, block, BlockFace.UP, Material.BUCKET,
                    new ItemStack(filled), EquipmentSlot.HAND));
            if (cancelled(event, "bucket")) return;
        } else {
            throw new Problem("empty or fill, not " + words[2]);
        }
        block.world().put(block.x(), block.y(), block.z(), after);
        game.physics(List.of(block));
        report(player.getName() + (words[2].equalsIgnoreCase("fill") ? " filled" : " emptied") + " a bucket at " + at(block) + ": "
                + there.getAsString() + " -> " + after.getAsString());
    }

    /** Flint and steel: the fire goes at x y z. */
    private void ignite() {
        need(5, "ignite <player> x y z");
        GamePlayer player = online(1);
        GameBlock block = block((GameWorld) player.getWorld(), 2);
        GameData there = block.world().data(block.x(), block.y(), block.z());
        if (!there.getMaterial().isAir()) throw new Problem("fire needs air at " + at(block) + ", not " + there.getAsString());
        var event = fire(new BlockIgniteEvent(block, BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL, player));
        if (cancelled(event, "ignite")) return;
        block.world().put(block.x(), block.y(), block.z(), GameData.of(Material.FIRE));
        report(player.getName() + " lit a fire at " + at(block));
    }

    /** Writes the front of a sign: lines split at '|'. */
    private void sign() {
        need(5, "sign <player> x y z <line|line|...>");
        GamePlayer player = online(1);
        GameBlock block = block((GameWorld) player.getWorld(), 2);
        if (!(block.getState(false) instanceof Sign)) throw new Problem("no sign at " + at(block));
        String[] typed = rest(5).split("\\|", -1);
        if (typed.length > 4) throw new Problem("a sign has 4 lines, not " + typed.length);
        List<Component> lines = new ArrayList<>();
        for (int i = 0; i < 4; i++) lines.add(i < typed.length ? Component.text(typed[i].strip()) : Component.empty());
        var event = fire(new SignChangeEvent(block, player, lines, Side.FRONT));
        if (cancelled(event, "sign")) return;
        if (!(block.getState(false) instanceof Sign sign)) return;
        var front = sign.getSide(Side.FRONT);
        for (int i = 0; i < 4; i++) front.line(i, event.line(i));
        report(player.getName() + " wrote on the sign at " + at(block) + ": " + ((GameState.GameSign) sign).describe());
    }

    // ---- containers

    /** A right click on the container, then the open event; what is open stays open until close or quit. */
    private void open() {
        need(5, "open <player> x y z");
        GamePlayer player = online(1);
        GameBlock block = block((GameWorld) player.getWorld(), 2);
        if (!(block.getState(false) instanceof Container container)) throw new Problem("no container at " + at(block));
        var click = fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null, block, BlockFace.UP, EquipmentSlot.HAND));
        if (click.useInteractedBlock() == Event.Result.DENY) {
            report(player.getName() + "'s click on " + at(block) + " was cancelled");
            return;
        }
        game.close(player, InventoryCloseEvent.Reason.OPEN_NEW);
        Inventory inventory = container.getInventory();
        var view = new View(inventory, player);
        if (cancelled(fire(new InventoryOpenEvent(view)), "open")) return;
        player.open(view);
        report(player.getName() + " opened " + key(block.getType()) + " at " + at(block) + ": "
                + ((GameInventory) inventory).describe());
    }

    private record View(Inventory top, GamePlayer player) implements InventoryView {
        @Override
        public Inventory getTopInventory() {
            return top;
        }

        @Override
        public GamePlayer getPlayer() {
            return player;
        }
    }

    private void putTake(boolean put) {
        need(4, (put ? "put" : "take") + " <player> <item> <n>");
        GamePlayer player = online(1);
        var view = player.getOpenInventory();
        if (view == null) throw new Problem(player.getName() + " has nothing open");
        Material m = item(words[2]);
        int n = number(3);
        if (n < 1) throw new Problem("at least one");
        Inventory top = view.getTopInventory();
        var left = put ? top.addItem(new ItemStack(m, n)) : top.removeItem(new ItemStack(m, n));
        int missed = left.values().stream().mapToInt(ItemStack::getAmount).sum();
        report(player.getName() + (put ? " put " : " took ") + (n - missed) + " " + key(m)
                + (missed > 0 ? (put ? " (" + missed + " did not fit)" : " (only that many there)") : "")
                + ": " + ((GameInventory) top).describe());
    }

    private void close() {
        need(2, "close <player>");
        GamePlayer player = online(1);
        if (player.getOpenInventory() == null) throw new Problem(player.getName() + " has nothing open");
        game.close(player, InventoryCloseEvent.Reason.PLAYER);
        report(player.getName() + " closed the container");
    }

    // ---- mobs and the world

    private void kill() {
        need(6, "kill <player> <entity> x y z");
        GamePlayer player = online(1);
        EntityType type = entity(words[2]);
        if (!type.isAlive()) throw new Problem(words[2] + " isn't alive");
        var where = new Location(player.getWorld(), number(3) + 0.5, number(4), number(5) + 0.5);
        var mob = (GameEntity.Mob) GameEntity.spawn(type, where);
        mob.killer(player);
        // The drop list handed to listeners is empty here, unlike the game, which fills it with
        // the mob's loot before the event fires.
        if (cancelled(fire(new EntityDeathEvent(mob, new ArrayList<>())), "death")) return;
        report(player.getName() + " killed " + key(type) + " at " + number(3) + " " + number(4) + " " + number(5));
    }

    /** A mob or lit TNT explodes; blocks in the radius (but liquids, bedrock and obsidian) go. */
    private void explode() {
        need(6, "explode <entity>|tnt:<player> x y z <radius> [world]");
        String what = words[1];
        GamePlayer lighter = null;
        EntityType type;
        if (what.toLowerCase(Locale.ROOT).startsWith("tnt:")) {
            type = EntityType.TNT;
            var name = what.substring(4);
            lighter = (GamePlayer) game.player(name);
            if (lighter == null) throw new Problem(name + " isn't online");
        } else {
            type = entity(what);
        }
        GameWorld world = words.length > 6 ? world(6) : lighter != null ? (GameWorld) lighter.getWorld() : world(6);
        GameBlock centre = block(world, 2);
        int radius = number(5);
        // Lighting a TNT block turns it into the lit entity.
        if (type == EntityType.TNT && centre.getType() == Material.TNT) world.put(centre.x(), centre.y(), centre.z(), GameWorld.AIR);
        var entity = GameEntity.spawn(type, centre.getLocation().add(0.5, 0, 0.5));
        if (entity instanceof GameEntity.Tnt tnt) tnt.setSource(lighter);
        var event = fire(new EntityExplodeEvent(entity, entity.getLocation(), reach(centre, radius),
                1f / Math.max(1, radius), ExplosionResult.DESTROY));
        if (cancelled(event, "explosion")) return;
        destroy(event.blockList());
        report(key(type) + (lighter == null ? "" : " lit by " + lighter.getName()) + " exploded at " + at(centre)
                + ": " + event.blockList().size() + " blocks");
    }

    /** A bed or respawn anchor explodes: it is gone first, then the blast. */
    private void blockExplode() {
        need(6, "blockexplode <block> x y z <radius> [world]");
        GameData data = blockData(words[1]);
        GameWorld world = world(6);
        GameBlock centre = block(world, 2);
        int radius = number(5);
        GameData there = world.data(centre.x(), centre.y(), centre.z());
        BlockState state = there.getMaterial() == data.getMaterial()
                ? centre.getState() : GameState.of(world, centre.x(), centre.y(), centre.z(), data, true);
        world.put(centre.x(), centre.y(), centre.z(), GameWorld.AIR);
        if (Tag.BEDS.isTagged(data.getMaterial())) {
            // The bed's other half goes with it.
            GameData bed = (GameData) state.getBlockData();
            var other = (GameBlock) centre.getRelative("foot".equals(bed.get("part")) ? bed.getFacing() : bed.getFacing().getOppositeFace());
            if (other.getType() == data.getMaterial()) world.put(other.x(), other.y(), other.z(), GameWorld.AIR);
        }
        var event = fire(new BlockExplodeEvent(centre, state, reach(centre, radius), 1f / Math.max(1, radius),
                ExplosionResult.DESTROY));
        if (cancelled(event, "explosion")) return;
        destroy(event.blockList());
        report(key(data.getMaterial()) + " exploded at " + at(centre) + ": " + event.blockList().size() + " blocks");
    }

    /** The blocks an explosion of this radius breaks. */
    private static List<Block> reach(GameBlock centre, int radius) {
        // Unlike the game, which casts rays from the centre and lets each block's blast resistance
        // weaken them, this takes every block within the sphere of the radius except air, water,
        // lava, bedrock and obsidian. For example, radius 1 gives the centre and its six
        // neighbours, since only those offsets have squared distance at most 1. The top layer
        // comes first, because dy counts down from the radius.
        List<Block> blocks = new ArrayList<>();
        for (int dy = radius; dy >= -radius; dy--)
            for (int dx = -radius; dx <= radius; dx++)
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                    var b = (GameBlock) centre.getRelative(dx, dy, dz);
                    Material m = b.getType();
                    if (m.isAir() || m == Material.WATER || m == Material.LAVA || m == Material.BEDROCK || m == Material.OBSIDIAN) continue;
                    blocks.add(b);
                }
        return blocks;
    }

    private void destroy(List<Block> blocks) {
        for (Block b : blocks) {
            var block = (GameBlock) b;
            block.world().put(block.x(), block.y(), block.z(), GameWorld.AIR);
        }
        game.physics(blocks);
    }

    private void burn() {
        need(4, "burn x y z [world]");
        GameBlock block = block(world(4), 1);
        GameData data = block.world().data(block.x(), block.y(), block.z());
        if (data.getMaterial().isAir()) throw new Problem("nothing to burn at " + at(block));
        Block fire = null;
        for (BlockFace face : new BlockFace[] {BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST})
            if (fire == null && block.getRelative(face).getType() == Material.FIRE) fire = block.getRelative(face);
        if (cancelled(fire(new BlockBurnEvent(block, fire)), "burn")) return;
        block.world().put(block.x(), block.y(), block.z(), GameWorld.AIR);
        game.physics(List.of(block));
        report(data.getAsString() + " burnt away at " + at(block));
    }

    /** Water or lava at x y z flows into x2 y2 z2, washing away what is there. */
    private void flow() {
        need(7, "flow x y z x2 y2 z2 [world]");
        GameWorld world = world(7);
        GameBlock from = block(world, 1);
        GameBlock to = block(world, 4);
        GameData liquid = world.data(from.x(), from.y(), from.z());
        if (liquid.getMaterial() != Material.WATER && liquid.getMaterial() != Material.LAVA)
            throw new Problem("no water or lava at " + at(from));
        GameData was = world.data(to.x(), to.y(), to.z());
        BlockFace face = null;
        for (BlockFace f : BlockFace.values()) if (f != BlockFace.SELF && from.getRelative(f).equals(to)) face = f;
        var event = face != null ? new BlockFromToEvent(from, face) : new BlockFromToEvent(from, to);
        if (cancelled(fire(event), "flow")) return;
        int level = Integer.parseInt(liquid.get("level"));
        world.put(to.x(), to.y(), to.z(), liquid.with("level", String.valueOf(Math.min(7, level + 1))));
        game.physics(List.of(to));
        report(key(liquid.getMaterial()) + " flowed into " + at(to) + ", replacing " + was.getAsString());
    }

    private static boolean movable(GameData data) {
        Material m = data.getMaterial();
        return m != Material.BEDROCK && m != Material.OBSIDIAN && m != Material.PISTON_HEAD
                && GameState.slots(m) == 0 && !Tag.ALL_SIGNS.isTagged(m) && !"true".equals(data.get("extended"));
    }

    /** A piston pushes up to 12 blocks in front of it, or (sticky) pulls one back. */
    private void piston() {
        need(5, "piston x y z extend|retract [world]");
        GameWorld world = world(5);
        GameBlock piston = block(world, 1);
        GameData data = world.data(piston.x(), piston.y(), piston.z());
        if (data.getMaterial() != Material.PISTON && data.getMaterial() != Material.STICKY_PISTON)
            throw new Problem("no piston at " + at(piston));
        BlockFace facing = data.getFacing();
        boolean extended = "true".equals(data.get("extended"));
        List<Block> moved = new ArrayList<>();
        if (words[4].equalsIgnoreCase("extend")) {
            if (extended) throw new Problem("the piston is already out");
            var next = (GameBlock) piston.getRelative(facing);
            while (!Game.passable(world.data(next.x(), next.y(), next.z()))) {
                if (!movable(world.data(next.x(), next.y(), next.z())) || moved.size() == 12)
                    throw new Problem("the piston can't push " + at(next));
                moved.add(next);
                next = (GameBlock) next.getRelative(facing);
            }
            if (cancelled(fire(new BlockPistonExtendEvent(piston, moved, facing)), "piston")) return;
            List<GameData> datas = moved.stream().map(b -> world.data(b.getX(), b.getY(), b.getZ())).toList();
            for (Block b : moved) world.put(b.getX(), b.getY(), b.getZ(), GameWorld.AIR);
            for (int i = 0; i < moved.size(); i++) {
                Block to = moved.get(i).getRelative(facing);
                world.put(to.getX(), to.getY(), to.getZ(), datas.get(i));
            }
            var head = (GameBlock) piston.getRelative(facing);
            world.put(piston.x(), piston.y(), piston.z(), data.with("extended", "true"));
            GameData headData = GameData.of(Material.PISTON_HEAD);
            headData.setFacing(facing);
            headData.set("type", data.getMaterial() == Material.STICKY_PISTON ? "sticky" : "normal");
            world.put(head.x(), head.y(), head.z(), headData);
        } else if (words[4].equalsIgnoreCase("retract")) {
            if (!extended) throw new Problem("the piston is already in");
            var head = (GameBlock) piston.getRelative(facing);
            var pulled = (GameBlock) head.getRelative(facing);
            GameData pulledData = world.data(pulled.x(), pulled.y(), pulled.z());
            if (data.getMaterial() == Material.STICKY_PISTON && !Game.passable(pulledData) && movable(pulledData))
                moved.add(pulled);
            if (cancelled(fire(new BlockPistonRetractEvent(piston, moved, facing.getOppositeFace())), "piston")) return;
            world.put(head.x(), head.y(), head.z(), GameWorld.AIR);
            if (!moved.isEmpty()) {
                world.put(pulled.x(), pulled.y(), pulled.z(), GameWorld.AIR);
                world.put(head.x(), head.y(), head.z(), pulledData);
            }
            world.put(piston.x(), piston.y(), piston.z(), data.with("extended", "false"));
        } else {
            throw new Problem("extend or retract, not " + words[4]);
        }
        List<Block> touched = new ArrayList<>(moved);
        touched.add(piston.getRelative(facing));
        for (Block b : moved) touched.add(b.getRelative(facing));
        game.physics(touched);
        report("piston at " + at(piston) + " " + words[4].toLowerCase(Locale.ROOT) + "ed, moving " + moved.size() + " blocks");
    }

    /** A mob changes a block: an enderman lifting one (air), a wither breaking one, a sheep eating grass. */
    private void mob() {
        need(6, "mob <entity> x y z <block> [world]");
        EntityType type = entity(words[1]);
        GameWorld world = world(6);
        GameBlock block = block(world, 2);
        GameData to = blockData(words[5]);
        GameData was = world.data(block.x(), block.y(), block.z());
        var entity = GameEntity.spawn(type, block.getLocation().add(0.5, 0, 0.5));
        var event = fire(new EntityChangeBlockEvent(entity, block, to));
        if (cancelled(event, "change")) return;
        world.put(block.x(), block.y(), block.z(), to);
        game.physics(List.of(block));
        report(key(type) + " changed " + at(block) + ": " + was.getAsString() + " -> " + to.getAsString());
    }

    /** A hopper moves items from the container at x y z to the one at x2 y2 z2. */
    private void hopper() {
        need(8, "hopper x y z x2 y2 z2 <item> [n] [world]");
        int n = words.length > 8 && words[8].matches("\\d+") ? number(8) : 1;
        GameWorld world = world(words.length > 8 && words[8].matches("\\d+") ? 9 : 8);
        GameBlock from = block(world, 1);
        GameBlock to = block(world, 4);
        if (!(from.getState(false) instanceof Container source)) throw new Problem("no container at " + at(from));
        if (!(to.getState(false) instanceof Container destination)) throw new Problem("no container at " + at(to));
        Material m = item(words[7]);
        Inventory out = source.getInventory();
        int have = Arrays.stream(out.getContents()).filter(i -> i != null && i.getType() == m).mapToInt(ItemStack::getAmount).sum();
        if (have < n) throw new Problem("only " + have + " " + key(m) + " at " + at(from));
        Inventory in = destination.getInventory();
        // The game's hoppers move one item per transfer; here the event carries all n items at
        // once, with 1 only as the default when no count is given.
        var event = fire(new InventoryMoveItemEvent(out, new ItemStack(m, n), in, from.getType() == Material.HOPPER));
        if (cancelled(event, "move")) return;
        ItemStack item = event.getItem();
        out.removeItem(item.clone());
        var left = in.addItem(item.clone());
        left.values().forEach(out::addItem);
        report("hopper moved " + item.getAmount() + " " + key(item.getType()) + " from " + at(from) + " to " + at(to));
    }

    private void decay() {
        need(4, "decay x y z [world]");
        GameBlock block = block(world(4), 1);
        GameData data = block.world().data(block.x(), block.y(), block.z());
        if (!Tag.LEAVES.isTagged(data.getMaterial())) throw new Problem("no leaves at " + at(block));
        if (cancelled(fire(new LeavesDecayEvent(block)), "decay")) return;
        remove(block, data);
        game.physics(List.of(block));
        report(data.getAsString() + " decayed at " + at(block));
    }
}
