/*
 * Logs fire damage and fire lighting. A burnt block becomes a BREAK entry by the "fire" source
 * that turns to air, going through BlockBreaks.log so a container's contents are kept. A fire lit
 * by a player becomes a PLACE entry from the block's current data to fire.
 */
package co.callavan.xrewind.listen;

import co.callavan.xrewind.core.ListenerModule;
import co.callavan.xrewind.log.Actions;
import co.callavan.xrewind.log.Actor;
import co.callavan.xrewind.log.Entry;
import co.callavan.xrewind.log.LogQueue;
import co.callavan.xrewind.storage.Clock;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.plugin.Plugin;

public final class Fire extends ListenerModule {

    private final LogQueue queue;
    private final BlockData air = Material.AIR.createBlockData();
    /**
     * Every logged ignition uses this plain fire data as its after side.
     */
    private final BlockData fire = Material.FIRE.createBlockData();
    private final Actor source = Actor.source("fire");

    public Fire(Plugin plugin, LogQueue queue) {
        super(plugin);
        this.queue = queue;
    }

    /** A burnt block is logged as broken by fire, turning to air. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onBurn(BlockBurnEvent event) {
        BlockBreaks.log(event.getBlock(), source, Clock.now(), queue, air);
    }

    /** Only fires lit by a player are logged. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onIgnite(BlockIgniteEvent event) {
        // Ignitions with no player, such as spreading flames or lava, return here unrecorded.
        if (event.getPlayer() == null) return;
        var block = event.getBlock();
        // The block's current data is the before side of the entry.
        queue.add(new Entry.BlockChange(Clock.now(), Actor.of(event.getPlayer()),
                block.getWorld().getName(), block.getX(), block.getY(), block.getZ(),
                Actions.PLACE, block.getBlockData(), fire));
    }
}
