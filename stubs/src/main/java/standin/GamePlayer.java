// Stand-in for Paper's server, written from this project's callers.
package standin;

import io.papermc.paper.math.Position;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;

/**
 * A player. Known players stay known across quit and join (op and permissions too, as the stand-in
 * keeps them); only an online one is a server's player.
 */
public final class GamePlayer extends StandInSender implements Player {
    private final UUID id;
    /** Blocks this player is shown instead of the real ones, until the real one changes. */
    private final Map<GameBlock, BlockData> shown = new ConcurrentHashMap<>();
    private volatile Location location;
    private volatile boolean online;
    private volatile InventoryView open;

    GamePlayer(Game game, String name) {
        super(name);
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = game.worlds().getFirst().getSpawnLocation();
    }

    void online(boolean online) {
        this.online = online;
        if (!online) shown.clear();
    }

    void open(InventoryView view) {
        this.open = view;
    }

    /** What this player is shown at a block: a block sent to them, else the real one. */
    BlockData sees(GameBlock block) {
        BlockData fake = shown.get(block);
        return fake != null ? fake.clone() : block.getBlockData();
    }

    boolean shownFake(GameBlock block) {
        return shown.containsKey(block);
    }

    /** The real block changed, and the client was sent it. */
    void forget(GameBlock block) {
        shown.remove(block);
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public EntityScheduler getScheduler() {
        return StandInServer.get().entityScheduler(this);
    }

    /**
     * Always null in this stub; in Paper a player killed by another player reports that player as
     * the killer.
     */
    @Override
    public Player getKiller() {
        return null;
    }

    @Override
    public InventoryView getOpenInventory() {
        return open;
    }

    @Override
    public void sendBlockChange(Location location, BlockData data) {
        var block = (GameBlock) location.getBlock();
        if (data == null) shown.remove(block);
        else shown.put(block, data.clone());
    }

    @Override
    public void sendMultiBlockChange(Map<? extends Position, BlockData> blockChanges) {
        var world = (GameWorld) getWorld();
        blockChanges.forEach((position, data) -> sendBlockChange(
                new Location(world, position.blockX(), position.blockY(), position.blockZ()), data));
    }

    /**
     * No PlayerTeleportEvent is fired, and the move always succeeds; in Paper the event can cancel
     * it, and then teleport returns false.
     */
    @Override
    public boolean teleport(Location to) {
        if (to.getWorld() != location.getWorld()) shown.clear();
        location = to.clone();
        return true;
    }

    @Override
    public String toString() {
        return "Player{" + getName() + "}";
    }
}
