/*
 * Groups two small listener modules as nested classes, and the outer class itself can't be
 * instantiated from outside. Clicks logs main-hand right-clicks on openable or powerable blocks as
 * CLICK entries whose before and after are the same data. LeafDecay logs each uncancelled leaf
 * decay as a BREAK by the decay source, with air as the new state.
 */
package co.callavan.xrewind.listen;

import co.callavan.xrewind.core.ListenerModule;
import co.callavan.xrewind.log.Actions;
import co.callavan.xrewind.log.Actor;
import co.callavan.xrewind.log.Entry;
import co.callavan.xrewind.log.LogQueue;
import co.callavan.xrewind.storage.Clock;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.plugin.Plugin;

/** Small listeners that don't need a file of their own. */
public final class Small {
    private Small() {
    }

    /** Right-clicks on doors and switches. */
    public static final class Clicks extends ListenerModule {
        private final LogQueue queue;

        public Clicks(Plugin plugin, LogQueue queue) {
            super(plugin);
            this.queue = queue;
        }

        /**
         * This handler runs without ignoreCancelled; whether the block's own use went through is
         * judged by useInteractedBlock below.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        void onClick(PlayerInteractEvent event) {
            Block block = event.getClickedBlock();
            if (block == null || event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
            // off-hand fires its own event for the same click
            if (event.getHand() != EquipmentSlot.HAND) return;
            // DENY means the block's action did not happen, so nothing is logged; DEFAULT and
            // ALLOW pass.
            if (event.useInteractedBlock() == Event.Result.DENY) return;

            BlockData data = block.getBlockData();
            // Only Openable blocks such as doors and gates and Powerable blocks such as levers and
            // buttons pass; any other right-clicked block returns.
            if (!(data instanceof Openable) && !(data instanceof Powerable)) return;

            // Both data slots hold the state read before the click takes effect, so the entry
            // records where it happened rather than a state change.
            queue.add(new Entry.BlockChange(Clock.now(), Actor.of(event.getPlayer()),
                    block.getWorld().getName(), block.getX(), block.getY(), block.getZ(),
                    Actions.CLICK, data, data));
        }
    }

    /** Leaf decay. */
    public static final class LeafDecay extends ListenerModule {
        private final LogQueue queue;
        private final Actor decay = Actor.source("decay");
        private final BlockData air = Material.AIR.createBlockData();

        public LeafDecay(Plugin plugin, LogQueue queue) {
            super(plugin);
            this.queue = queue;
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        void onDecay(LeavesDecayEvent event) {
            Block b = event.getBlock();
            // The leaves are still present while the event is dispatched, so their data becomes
            // the before state.
            queue.add(new Entry.BlockChange(Clock.now(), decay, b.getWorld().getName(),
                    b.getX(), b.getY(), b.getZ(), Actions.BREAK, b.getBlockData(), air));
        }
    }
}
