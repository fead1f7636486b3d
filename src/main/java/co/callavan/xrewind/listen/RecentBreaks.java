package co.callavan.xrewind.listen;

import co.callavan.xrewind.log.Actor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.block.Block;

/**
 * Remembers who just broke a block, so that a change to a neighbouring block
 * shortly afterwards can be attributed to them.
 */
public final class RecentBreaks {

    private record Spot(String world, int x, int y, int z) {}

    private record Break(Actor actor, long atNanos) {}

    /** How long a break stays attributable. */
    private static final long KEEP_NANOS = TimeUnit.SECONDS.toNanos(1);

    /** Map size from which expired breaks are swept out. */
    private static final int TIDY_AT = 4096;

    private final Map<Spot, Break> recent = new ConcurrentHashMap<>();
    private volatile long lastTidy;

    public void broke(Block block, Actor actor) {
        // nanoTime is only ever compared as a difference, never as a wall-clock time.
        long now = System.nanoTime();
        // Sweeps only once the map is large, and at most once per KEEP_NANOS. Below TIDY_AT stale
        // entries stay, and besides ignores them by age.
        if (recent.size() >= TIDY_AT && now - lastTidy > KEEP_NANOS) {
            lastTidy = now;
            recent.values().removeIf(b -> now - b.atNanos() > KEEP_NANOS);
        }
        recent.put(new Spot(block.getWorld().getName(),
                    block.getX(), block.getY(), block.getZ()),
                new Break(actor, now));
    }

    /** Who broke one of the six neighbours recently enough to still be the cause, or null. */
    public Actor besides(Block block) {
        // Skips the six lookups when nothing has been broken.
        if (recent.isEmpty()) return null;

        long now = System.nanoTime();
        String world = block.getWorld().getName();
        for (int[] d : new int[][]{{0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}}) {
            Break b = recent.get(new Spot(world,
                    block.getX() + d[0], block.getY() + d[1], block.getZ() + d[2]));
            // The first fresh neighbour wins, in a fixed order: above, below, then along x, then
            // along z.
            if (b != null && now - b.atNanos() <= KEEP_NANOS) return b.actor();
        }
        return null;
    }
}
