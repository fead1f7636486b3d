// Stand-in for Paper's server, written from this project's callers.
package standin;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.Plugin;

/**
 * A world held in memory: the blocks that aren't air, and what containers and signs hold. Safe to
 * read and write from any thread, as region threads on the Folia stand-in do.
 */
public final class GameWorld implements World {
    static final GameData AIR = GameData.of(Material.AIR);

    private final Game game;
    private final String name;
    private final ConcurrentHashMap<Long, GameData> blocks = new ConcurrentHashMap<>();
    /** A container's GameInventory or a sign's SignText, by position. */
    private final ConcurrentHashMap<Long, Object> tiles = new ConcurrentHashMap<>();
    private final Set<Long> loaded = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<Long, Set<Plugin>> tickets = new ConcurrentHashMap<>();

    GameWorld(Game game, String name) {
        this.game = game;
        this.name = name;
    }

    Game game() {
        return game;
    }

    static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    private static long chunkKey(int cx, int cz) {
        return (long) cx << 32 | (cz & 0xFFFFFFFFL);
    }

    /** The block's data itself (not a copy): callers must not change it. */
    GameData data(int x, int y, int z) {
        return blocks.getOrDefault(key(x, y, z), AIR);
    }

    /**
     * Sets a block without events or physics. A different material drops what the old block held;
     * players stop being shown a fake block there, as the client would get the real one.
     */
    void put(int x, int y, int z, BlockData data) {
        long key = key(x, y, z);
        GameData stored = ((GameData) data).clone();
        GameData old = stored.getMaterial().isAir() ? blocks.remove(key) : blocks.put(key, stored);
        if (old != null && old.getMaterial() != stored.getMaterial()) tiles.remove(key);
        loaded.add(chunkKey(x >> 4, z >> 4));
        game.changed(this, x, y, z);
    }

    /** The live inventory of the container here, made on first use; null when it isn't one. */
    GameInventory inventory(int x, int y, int z) {
        int size = GameState.slots(data(x, y, z).getMaterial());
        if (size == 0) return null;
        return (GameInventory) tiles.computeIfAbsent(key(x, y, z),
                k -> GameInventory.box(size, () -> (org.bukkit.inventory.InventoryHolder) getBlockAt(x, y, z).getState(false)));
    }

    /** The live text of the sign here; null when it isn't one. */
    SignText sign(int x, int y, int z) {
        if (!Tag.ALL_SIGNS.isTagged(data(x, y, z).getMaterial())) return null;
        return (SignText) tiles.computeIfAbsent(key(x, y, z), k -> new SignText());
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Fixed at -64 for every world here; in Paper it depends on the world's dimension and is 0 in
     * a default Nether or End.
     */
    @Override
    public int getMinHeight() {
        return -64;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new GameBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public BlockData getBlockData(int x, int y, int z) {
        return data(x, y, z).clone();
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loaded.contains(chunkKey(x, z));
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        loaded.add(chunkKey(x, z));
        return new GameChunk(this, x, z);
    }

    /** Loading takes no time here, so the future is already complete. */
    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        return CompletableFuture.completedFuture(getChunkAt(x, z));
    }

    boolean ticket(int cx, int cz, Plugin plugin, boolean add) {
        var holders = tickets.computeIfAbsent(chunkKey(cx, cz), k -> ConcurrentHashMap.newKeySet());
        return add ? holders.add(plugin) : holders.remove(plugin);
    }

    /**
     * Always the same point in this stub; in Paper it is the world's stored spawn, which
     * setSpawnLocation can change.
     */
    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
