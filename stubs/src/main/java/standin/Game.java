// Stand-in for Paper's server, written from this project's callers.
package standin;

import com.destroystokyo.paper.event.block.BlockDestroyEvent;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;

/**
 * The game side of the stand-in: two worlds, the players, and the physics that follow a change
 * (blocks that lose their support fall off, sand and gravel fall), each with the event the game
 * fires for it.
 */
public final class Game {
    /** The block itself (a placed block may fall) and its six neighbours. */
    private static final BlockFace[] AROUND = {BlockFace.SELF, BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH,
            BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};

    private final List<GameWorld> worlds;
    /** Every player seen, online or not, by lower-case name. */
    private final Map<String, GamePlayer> known = new ConcurrentHashMap<>();

    public Game() {
        // Only two worlds; a Paper server also loads world_the_end by default.
        worlds = List.of(new GameWorld(this, "world"), new GameWorld(this, "world_nether"));
    }

    public List<World> worlds() {
        return List.copyOf(worlds);
    }

    public World world(String name) {
        for (GameWorld world : worlds) if (world.getName().equals(name)) return world;
        return null;
    }

    public Collection<? extends Player> players() {
        return known.values().stream().filter(GamePlayer::isOnline).toList();
    }

    public Player player(String name) {
        GamePlayer player = known.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    public Player player(UUID id) {
        for (GamePlayer player : known.values()) if (player.isOnline() && player.getUniqueId().equals(id)) return player;
        return null;
    }

    public BlockData createBlockData(String text) {
        return GameData.parse(text);
    }

    /** The player of that name, online or not, made on first use. */
    GamePlayer known(String name) {
        return known.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new GamePlayer(this, name));
    }

    /** A real block changed: players are sent it, over any fake block they were shown there. */
    void changed(GameWorld world, int x, int y, int z) {
        if (known.isEmpty()) return;
        var block = new GameBlock(world, x, y, z);
        for (GamePlayer player : known.values()) player.forget(block);
    }

    /** Closes what the player has open, firing the close event. */
    void close(GamePlayer player, InventoryCloseEvent.Reason reason) {
        var view = player.getOpenInventory();
        if (view == null) return;
        StandInServer.get().fire(new InventoryCloseEvent(view, reason));
        player.open(null);
    }

    /**
     * After blocks changed: each neighbour that lost its support is destroyed (BlockDestroyEvent),
     * sand and gravel with nothing below fall (EntityChangeBlockEvent twice), and so on from there.
     */
    void physics(Collection<? extends Block> changed) {
        var queue = new ArrayDeque<GameBlock>();
        for (Block block : changed) queue.add((GameBlock) block);
        int guard = 0;
        while (!queue.isEmpty() && guard++ < 100_000) {
            GameBlock at = queue.poll();
            for (BlockFace face : AROUND) {
                var next = (GameBlock) at.getRelative(face);
                GameData data = next.world().data(next.x(), next.y(), next.z());
                if (data.getMaterial().isAir()) continue;
                if (!supported(next, data)) {
                    GameData after = data.has("waterlogged") && data.isWaterlogged()
                            ? GameData.of(Material.WATER) : GameWorld.AIR;
                    var event = StandInServer.get().fire(new BlockDestroyEvent(next, after, data.clone(), true));
                    if (event.isCancelled()) continue;
                    next.world().put(next.x(), next.y(), next.z(), event.getNewState());
                    queue.add(next);
                } else if (falls(next, data)) {
                    fall(next, data, queue);
                }
            }
        }
    }

    private void fall(GameBlock from, GameData data, ArrayDeque<GameBlock> queue) {
        var world = from.world();
        var entity = GameEntity.spawn(EntityType.FALLING_BLOCK, from.getLocation().add(0.5, 0, 0.5));
        var server = StandInServer.get();
        if (server.fire(new EntityChangeBlockEvent(entity, from, GameWorld.AIR.clone())).isCancelled()) return;
        world.put(from.x(), from.y(), from.z(), GameWorld.AIR);
        queue.add(from);
        // The block lands at once here, within the same call; in the game the falling block entity
        // drops over later ticks and fires the second event only when it lands.
        int y = from.y() - 1;
        while (y >= world.getMinHeight() && passable(world.data(from.x(), y, from.z()))) y--;
        var landing = new GameBlock(world, from.x(), y + 1, from.z());
        if (!server.fire(new EntityChangeBlockEvent(entity, landing, data.clone())).isCancelled()) {
            world.put(landing.x(), landing.y(), landing.z(), data);
            queue.add(landing);
        }
    }

    private static boolean falls(GameBlock block, GameData data) {
        Material m = data.getMaterial();
        // Only sand and gravel fall here; in the game red sand, concrete powder, anvils and the
        // other gravity blocks fall too.
        if (m != Material.SAND && m != Material.GRAVEL) return false;
        // The bottom of the world holds it up.
        if (block.y() <= block.world().getMinHeight()) return false;
        return passable(block.world().data(block.x(), block.y() - 1, block.z()));
    }

    /** Air, liquid or fire: what a falling block drops through and a placed block may replace. */
    static boolean passable(GameData data) {
        Material m = data.getMaterial();
        // Short grass is the only replaceable plant counted here; in the game sand also falls
        // through others, such as ferns and dead bushes.
        return m.isAir() || m == Material.WATER || m == Material.LAVA || m == Material.FIRE || m == Material.SHORT_GRASS;
    }

    /** Whether a block can hold others up: not air, liquid, fire, or a thing that hangs on another. */
    private static boolean sturdy(GameBlock block, GameData data) {
        Material m = data.getMaterial();
        // This is a rough rule; in the game sturdiness is judged per face, so a top slab holds a
        // torch and a bottom slab does not, whereas here any block not excluded holds everything.
        return !passable(data) && m != Material.POWDER_SNOW && m != Material.PISTON_HEAD
                && !Tag.BEDS.isTagged(m) && !Tag.DOORS.isTagged(m) && support(block, data) == null;
    }

    /** The block this one hangs on or stands on, or null when it needs none. */
    static GameBlock support(GameBlock block, GameData data) {
        Material m = data.getMaterial();
        String name = m.name();
        // Only these blocks need a block below; in the game other flowers, rails and carpets do
        // too.
        if (m == Material.TORCH || m == Material.REDSTONE_TORCH || m == Material.SHORT_GRASS || m == Material.POPPY
                || name.endsWith("_PRESSURE_PLATE") || (name.endsWith("_SIGN") && !name.endsWith("_WALL_SIGN"))
                || Tag.DOORS.isTagged(m))
            return (GameBlock) block.getRelative(BlockFace.DOWN);
        if (m == Material.WALL_TORCH || m == Material.REDSTONE_WALL_TORCH || name.endsWith("_WALL_SIGN")
                || m == Material.PISTON_HEAD)
            return (GameBlock) block.getRelative(data.getFacing().getOppositeFace());
        if (m == Material.LEVER || Tag.BUTTONS.isTagged(m)) {
            return (GameBlock) switch (data.get("face")) {
                case "floor" -> block.getRelative(BlockFace.DOWN);
                case "ceiling" -> block.getRelative(BlockFace.UP);
                default -> block.getRelative(data.getFacing().getOppositeFace());
            };
        }
        if (Tag.BEDS.isTagged(m))
            return (GameBlock) block.getRelative("foot".equals(data.get("part")) ? data.getFacing() : data.getFacing().getOppositeFace());
        return null;
    }

    /** Whether what this block needs beside it is there. */
    static boolean supported(GameBlock block, GameData data) {
        GameBlock on = support(block, data);
        if (on == null) return true;
        GameData below = on.world().data(on.x(), on.y(), on.z());
        Material m = data.getMaterial();
        if (Tag.DOORS.isTagged(m)) {
            if ("upper".equals(data.get("half")))
                return below.getMaterial() == m && "lower".equals(below.get("half"));
            GameData above = block.world().data(block.x(), block.y() + 1, block.z());
            return sturdy(on, below) && above.getMaterial() == m && "upper".equals(above.get("half"));
        }
        if (Tag.BEDS.isTagged(m))
            return below.getMaterial() == m && below.getFacing() == data.getFacing()
                    && !below.get("part").equals(data.get("part"));
        if (m == Material.PISTON_HEAD)
            return (below.getMaterial() == Material.PISTON || below.getMaterial() == Material.STICKY_PISTON)
                    && "true".equals(below.get("extended")) && below.getFacing() == data.getFacing();
        return sturdy(on, below);
    }
}
