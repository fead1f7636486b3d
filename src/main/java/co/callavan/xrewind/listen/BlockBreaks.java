package co.callavan.xrewind.listen;

import co.callavan.xrewind.core.ListenerModule;
import co.callavan.xrewind.log.Actions;
import co.callavan.xrewind.log.Actor;
import co.callavan.xrewind.log.Contents;
import co.callavan.xrewind.log.Entry;
import co.callavan.xrewind.log.LogQueue;
import co.callavan.xrewind.storage.Clock;

import com.destroystokyo.paper.event.block.BlockDestroyEvent;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.plugin.Plugin;

public final class BlockBreaks extends ListenerModule {

    private final LogQueue queue;
    private final RecentBreaks recent;
    /**
     * Every break is recorded as turning into this air.
     */
    private final BlockData air = Material.AIR.createBlockData();

    public BlockBreaks(Plugin plugin, LogQueue queue, RecentBreaks recent) {
        super(plugin);
        this.queue = queue;
        this.recent = recent;
        Contents.canHold(Material.CHEST);
    }

    /** Runs at monitor priority, so a break another plugin cancelled is never recorded. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onBreak(BlockBreakEvent event) {
        var block = event.getBlock();
        var player = Actor.of(event.getPlayer());
        // Logged before the break is recorded for neighbours, reading the block data the event
        // still holds.
        log(block, player, Clock.now(), queue, air);
        // Remembered so blocks that fall off beside it can be attributed to this player.
        recent.broke(block, player);
    }

    /**
     * A block destroyed because it lost its support. It is attributed to whoever last broke a
     * block beside it; if nobody did, it isn't recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onFallOff(BlockDestroyEvent event) {
        var block = event.getBlock();
        var actor = recent.besides(block);
        if (actor == null) return;
        log(block, actor, Clock.now(), queue, event.getNewState());
        recent.broke(block, actor); // chains the same way explosions do
    }

    /**
     * Shared by Explosions and Fire; 0 marks a removal here, where placements use 1.
     */
    static void log(Block block, Actor actor, int now, LogQueue queue, BlockData after) {
        var data = block.getBlockData();
        // Contents are captured only for materials Contents.canHold accepts, otherwise null.
        Contents contents = Contents.canHold(data.getMaterial()) ? Contents.of(block) : null;
        queue.add(new Entry.BlockChange(now, actor,
                block.getWorld().getName(), block.getX(), block.getY(), block.getZ(),
                Actions.BREAK, data, after, contents));
    }
}
