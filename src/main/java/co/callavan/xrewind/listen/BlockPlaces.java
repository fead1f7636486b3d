/*
 * Records block placements as PLACE entries. Cancelled placements are skipped at monitor priority.
 * The replaced block state supplies the location and the "before" data, and the block now in the
 * world supplies the "after" data. A placement covering several blocks produces one entry per
 * replaced block.
 */
package co.callavan.xrewind.listen;

import co.callavan.xrewind.core.ListenerModule;
import co.callavan.xrewind.log.Actions;
import co.callavan.xrewind.log.Actor;
import co.callavan.xrewind.log.Entry;
import co.callavan.xrewind.log.LogQueue;
import co.callavan.xrewind.storage.Clock;

import org.bukkit.block.BlockState;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.plugin.Plugin;

public final class BlockPlaces extends ListenerModule {

    private final LogQueue queue;

    public BlockPlaces(Plugin plugin, LogQueue queue) {
        super(plugin);
        this.queue = queue;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onPlace(BlockPlaceEvent event) {
        var player = Actor.of(event.getPlayer());
        // Read once, so every block of a multi-block placement shares the same timestamp.
        int now = Clock.now();
        // A placement spanning several blocks logs every block it replaced.
        if (event instanceof BlockMultiPlaceEvent multi)
            multi.getReplacedBlockStates().forEach(s -> log(now, player, s));
        else
            log(now, player, event.getBlockReplacedState());
    }

    /**
     * The before side is the replaced state's data. The after side is read through
     * replaced.getBlock(), so it is whatever stands at that position now.
     */
    private void log(int now, Actor player, BlockState replaced) {
        queue.add(new Entry.BlockChange(now, player,
                replaced.getWorld().getName(), replaced.getX(), replaced.getY(), replaced.getZ(),
                Actions.PLACE, replaced.getBlockData(), replaced.getBlock().getBlockData()));
    }
}
