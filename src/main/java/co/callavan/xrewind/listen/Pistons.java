/*
 * Turns each piston push or pull into block-change entries credited to a fixed piston source. Both
 * handlers reduce their event to the moved blocks and a direction and pass them to move. move maps
 * each destination to the data of the block arriving there and queues a PLACE for each
 * destination. It then queues a BREAK for each moved-from position that no moved block lands on.
 * All entries from one event share one timestamp.
 */
package co.callavan.xrewind.listen;

import co.callavan.xrewind.core.ListenerModule;
import co.callavan.xrewind.log.Actions;
import co.callavan.xrewind.log.Actor;
import co.callavan.xrewind.log.Entry;
import co.callavan.xrewind.log.LogQueue;
import co.callavan.xrewind.storage.Clock;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.plugin.Plugin;

/**
 * Logs blocks moved by pistons: one entry per destination the blocks arrive at,
 * and one per position that is left empty.
 */
public final class Pistons extends ListenerModule {

    private final LogQueue queue;
    private final Actor piston = Actor.source("piston");
    /**
     * One air value, reused as the new state of every vacated position.
     */
    private final BlockData air = Material.AIR.createBlockData();

    public Pistons(Plugin plugin, LogQueue queue) {
        super(plugin);
        this.queue = queue;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onExtend(BlockPistonExtendEvent event) {
        move(event.getBlocks(), facing(event.getBlock()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onRetract(BlockPistonRetractEvent event) {
        // A retraction pulls blocks toward the piston, so they move opposite to its facing.
        move(event.getBlocks(), facing(event.getBlock()).getOppositeFace());
    }

    private static BlockFace facing(Block piston) {
        // Falls back to UP when the piston's block data has no direction.
        return piston.getBlockData() instanceof Directional d ? d.getFacing() : BlockFace.UP;
    }

    private void move(List<Block> moved, BlockFace dir) {
        if (moved.isEmpty()) return;
        int now = Clock.now();

        // Everything lands one step along the push.
        Map<Block, BlockData> dest = new HashMap<>();
        // The world has not moved yet, so each value is the moving block's current data, and a
        // destination's own data becomes the before of its PLACE.
        for (Block from : moved) dest.put(from.getRelative(dir), from.getBlockData());

        for (var arrival : dest.entrySet()) {
            Block to = arrival.getKey();
            queue.add(new Entry.BlockChange(now, piston, to.getWorld().getName(),
                    to.getX(), to.getY(), to.getZ(), Actions.PLACE, to.getBlockData(), arrival.getValue()));
        }
        // Positions vacated and not filled by another moved block become air.
        for (Block from : moved) {
            // Example: pushing A at x=0 and B at x=1 east gives destinations x=1 and x=2; x=1 is a
            // destination, so only x=0 gets a BREAK.
            if (dest.containsKey(from)) continue;
            queue.add(new Entry.BlockChange(now, piston, from.getWorld().getName(),
                    from.getX(), from.getY(), from.getZ(), Actions.BREAK, from.getBlockData(), air));
        }
    }
}
