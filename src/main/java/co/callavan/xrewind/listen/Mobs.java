/*
 * Records block changes made by entities as block-change entries in the shared log queue, except
 * for a fixed set of everyday mob types. The handler runs at MONITOR priority and ignores
 * cancelled events, so it only sees changes that go ahead. It takes the old state from the world
 * and the new state from the event.
 */
package co.callavan.xrewind.listen;

import co.callavan.xrewind.core.ListenerModule;
import co.callavan.xrewind.log.Actions;
import co.callavan.xrewind.log.Actor;
import co.callavan.xrewind.log.Entry;
import co.callavan.xrewind.log.LogQueue;
import co.callavan.xrewind.storage.Clock;

import java.util.EnumSet;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.plugin.Plugin;

/** Mob griefing: creepers breaking blocks, endermen carrying blocks around. */
public final class Mobs extends ListenerModule {

    /** Entity types whose block changes are not logged. */
    private static final Set<EntityType> EVERYDAY =
            EnumSet.of(EntityType.SHEEP, EntityType.VILLAGER, EntityType.BEE, EntityType.FOX,
                    EntityType.TURTLE, EntityType.SNOW_GOLEM, EntityType.RABBIT,
                    EntityType.ALLAY);

    private final LogQueue queue;

    public Mobs(Plugin plugin, LogQueue queue) {
        super(plugin);
        this.queue = queue;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onChange(EntityChangeBlockEvent event) {
        Entity e = event.getEntity();
        // Types in EVERYDAY return before anything is read or queued, so a sheep eating grass or a
        // villager farming leaves no entry.
        if (EVERYDAY.contains(e.getType())) return;

        Block block = event.getBlock();
        // The event is dispatched before the world changes, so the block still holds the old data
        // while the event carries the new data.
        BlockData before = block.getBlockData();
        BlockData after = event.getBlockData();

        // A player is logged as that player; any other entity is logged by its type key without
        // namespace, e.g. "creeper".
        Actor who = e instanceof Player p ? Actor.of(p) : Actor.source(e.getType().getKey().getKey());
        // An air result counts as a break and anything else as a place: an enderman lifting a
        // block gives BREAK, and setting it down gives PLACE.
        queue.add(new Entry.BlockChange(Clock.now(), who, block.getWorld().getName(),
                block.getX(), block.getY(), block.getZ(),
                after.getMaterial().isAir() ? Actions.BREAK : Actions.PLACE, before, after));
    }
}
