/*
 * Records each item moved from one inventory to another as two entries with the same timestamp,
 * both charged to the "hopper" source. The first is a REMOVE at the source container and the
 * second an ADD at the destination. Each side is logged only when Containers.block resolves its
 * holder to a block, so a move with one non-block side still logs the other side.
 */
package co.callavan.xrewind.listen;

import co.callavan.xrewind.core.ListenerModule;
import co.callavan.xrewind.log.Actions;
import co.callavan.xrewind.log.Actor;
import co.callavan.xrewind.log.Entry;
import co.callavan.xrewind.log.LogQueue;
import co.callavan.xrewind.storage.Clock;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.plugin.Plugin;

public final class Hoppers extends ListenerModule {

    private final LogQueue queue;
    private final Actor hopper = Actor.source("hopper");

    public Hoppers(Plugin plugin, LogQueue queue) {
        super(plugin);
        this.queue = queue;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onMove(InventoryMoveItemEvent event) {
        // Cloned so both entries keep the moved stack as it is at this moment.
        var item = event.getItem().clone();
        int now = Clock.now();

        var source = Containers.block(event.getSource().getHolder(false));
        if (source != null)
            queue.add(new Entry.ContainerChange(now, hopper, source.getWorld().getName(),
                    source.getX(), source.getY(), source.getZ(),
                    Actions.REMOVE, item, item.getAmount()));

        // Same stack and amount as the removal, so the two entries balance.
        var destination = Containers.block(event.getDestination().getHolder(false));
        if (destination != null)
            queue.add(new Entry.ContainerChange(now, hopper, destination.getWorld().getName(),
                    destination.getX(), destination.getY(), destination.getZ(),
                    Actions.ADD, item, item.getAmount()));
    }
}
