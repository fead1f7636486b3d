/*
 * Records blocks destroyed by explosions as BREAK entries that turn to air, reusing
 * BlockBreaks.log so containers keep their contents. Each destroyed block is also marked in
 * RecentBreaks, so BlockBreaks.onFallOff charges blocks that later lose their support to the same
 * cause. The cause is the player who primed the TNT where there is one, and otherwise a named
 * source.
 */
package co.callavan.xrewind.listen;

import co.callavan.xrewind.core.ListenerModule;
import co.callavan.xrewind.log.Actor;
import co.callavan.xrewind.log.LogQueue;
import co.callavan.xrewind.storage.Clock;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.plugin.Plugin;

public final class Explosions extends ListenerModule {

    private final LogQueue queue;
    private final RecentBreaks recent;
    private final BlockData air = Material.AIR.createBlockData();

    public Explosions(Plugin plugin, LogQueue queue, RecentBreaks recent) {
        super(plugin);
        this.queue = queue;
        this.recent = recent;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onEntityExplode(EntityExplodeEvent event) {
        log(event.blockList(), cause(event.getEntity()));
    }

    /** Explosions caused by a block, such as a bed or respawn anchor. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onBlockExplode(BlockExplodeEvent event) {
        // The type of the exploded block picks the source name. Any block tagged as a bed gives
        // "bed", a respawn anchor gives "respawn_anchor", and anything else gives "explosion".
        Material fuel = event.getExplodedBlockState().getType();
        String name = Tag.BEDS.isTagged(fuel) ? "bed"
                : fuel == Material.RESPAWN_ANCHOR ? "respawn_anchor"
                : "explosion";
        log(event.blockList(), Actor.source(name));
    }

    private void log(List<Block> blocks, Actor cause) {
        // One timestamp is shared by every block of the same blast.
        int now = Clock.now();
        for (Block block : blocks) {
            // At monitor priority the block list is final, and each block's data is still the
            // pre-explosion data that becomes the entry's before side.
            BlockBreaks.log(block, cause, now, queue, air);
            // Blocks that fall off afterwards are attributed to the same cause.
            recent.broke(block, cause);
        }
    }

    /** A player who primed the fuse is accountable; anything else names what made it explode. */
    static Actor cause(Entity entity) {
        // Only primed TNT whose source is a player is charged to that player. TNT set off by
        // anything else, and every other exploding entity, falls through to a named source.
        if (entity instanceof TNTPrimed primed && primed.getSource() instanceof Player player)
            return Actor.of(player);
        // The entity type's key without its namespace. For example, a creeper gives "creeper".
        return Actor.source(entity.getType().getKey().getKey());
    }
}
