package co.callavan.xrewind.listen;

import co.callavan.xrewind.core.ListenerModule;
import co.callavan.xrewind.log.Actions;
import co.callavan.xrewind.log.Actor;
import co.callavan.xrewind.log.Entry;
import co.callavan.xrewind.log.LogQueue;
import co.callavan.xrewind.storage.Clock;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.plugin.Plugin;

public final class Liquids extends ListenerModule {

    private final LogQueue queue;
    private final Actor water = Actor.source("water");
    private final Actor lava = Actor.source("lava");
    private final BlockData air = Material.AIR.createBlockData();

    public Liquids(Plugin plugin, LogQueue queue) {
        super(plugin);
        this.queue = queue;
    }

    /**
     * A flow that washes away a block. Flows into air or into other liquid are not recorded; the
     * entry keeps the displaced block and the liquid that replaced it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onFlow(BlockFromToEvent event) {
        var to = event.getToBlock();
        var was = to.getType();
        // Flows into air or another liquid are not recorded.
        if (was.isAir() || was == Material.WATER || was == Material.LAVA) return;
        var from = event.getBlock();
        var spread = from.getType();
        // Only water or lava flowing counts; anything else reaching this event is skipped.
        if (spread != Material.WATER && spread != Material.LAVA) return;
        queue.add(new Entry.BlockChange(Clock.now(), spread == Material.LAVA ? lava : water,
                to.getWorld().getName(), to.getX(), to.getY(), to.getZ(),
                Actions.BREAK, to.getBlockData(), from.getBlockData()));
    }

    /** Logs what a player poured out of a bucket. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onEmpty(PlayerBucketEmptyEvent event) {
        var block = event.getBlock();
        // The block's data at the time of the event, stored as the entry's old state.
        var before = block.getBlockData();
        // Pouring into a waterlogged block fills it rather than replacing it.
        var poured = before instanceof Waterlogged was && event.getBucket() != Material.LAVA_BUCKET
                ? withWater(was)
                : event.getBucket() == Material.LAVA_BUCKET ? Material.LAVA.createBlockData()
                : event.getBucket() == Material.POWDER_SNOW_BUCKET ? Material.POWDER_SNOW.createBlockData()
                : Material.WATER.createBlockData();
        queue.add(new Entry.BlockChange(Clock.now(), Actor.of(event.getPlayer()),
                block.getWorld().getName(), block.getX(), block.getY(), block.getZ(),
                Actions.PLACE, before, poured));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onFill(PlayerBucketFillEvent event) {
        var block = event.getBlock();
        var before = block.getBlockData();
        // Filling a bucket from a waterlogged block drains the water but leaves the block.
        var drained = before instanceof Waterlogged was && was.isWaterlogged()
                ? noWater(was) : air;
        queue.add(new Entry.BlockChange(Clock.now(), Actor.of(event.getPlayer()),
                block.getWorld().getName(), block.getX(), block.getY(), block.getZ(),
                Actions.BREAK, before, drained));
    }

    /** a copy of {@code waterlogged} with its water switched off. */
    static BlockData noWater(Waterlogged waterlogged) {
        // Cloned so the event's block data is left unchanged.
        var drained = (Waterlogged) waterlogged.clone();
        drained.setWaterlogged(false);
        return drained;
    }

    /** a copy of {@code waterlogged} with its water switched on. */
    static BlockData withWater(Waterlogged waterlogged) {
        var wet = (Waterlogged) waterlogged.clone();
        wet.setWaterlogged(true);
        return wet;
    }
}
