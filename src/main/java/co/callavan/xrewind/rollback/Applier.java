package co.callavan.xrewind.rollback;

import co.callavan.xrewind.log.Contents;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Writes a plan into the world in chunk-sized batches, staying within a per-tick time budget.
 *
 * <p>On Paper the run is paced with the main scheduler, on Folia with the region scheduler. Every exit,
 * including a failed write, goes through {@code finish()}, which delivers the result exactly once.
 */
public final class Applier {

    /**
     * The outcome of one applied plan.
     */
    public record Result(
            int applied,
            int missingWorld,
            List<Plan.Change> previous,
            long nanos,
            long[] blockIds,
            long[] containerIds) {
    }

    /**
     * How many chunk loads are kept in flight.
     */
    private static final int AHEAD = 8;

    /**
     * One chunk's worth of changes within the plan.
     *
     * @param world   the world
     * @param cx      the chunk x
     * @param cz      the chunk z
     * @param changes the changes inside it
     */
    private record Group(World world, int cx, int cz, List<Plan.Change> changes) {
    }

    /**
     * The owning plugin.
     */
    private final Plugin plugin;

    /**
     * Which way to pace.
     */
    private final boolean folia;

    /**
     * The tick budget in nanoseconds.
     */
    private final long budgetNanos;

    /**
     * Receives the result.
     */
    private final Consumer<Result> done;

    /**
     * The plan's writes, one group per chunk in order.
     */
    private final List<Group> groups = new ArrayList<>();

    /**
     * Changes applied.
     */
    private final AtomicInteger applied = new AtomicInteger();

    /**
     * Pre-run state for a later undo. Concurrent because Folia workers add from several chunks at once.
     */
    private final ConcurrentLinkedQueue<Plan.Change> previous = new ConcurrentLinkedQueue<>();

    /**
     * The log row ids of every block change this run handled, whether written or already matching.
     */
    private final ConcurrentLinkedQueue<long[]> doneBlocks = new ConcurrentLinkedQueue<>();

    /**
     * The same, for container rows.
     */
    private final ConcurrentLinkedQueue<long[]> doneContainers = new ConcurrentLinkedQueue<>();

    /**
     * When the run began.
     */
    private final long start = System.nanoTime();

    /**
     * Writes dropped because their world was gone.
     */
    private int missingWorld;

    /**
     * Fires done exactly once, whatever path the run goes down.
     */
    private final AtomicBoolean finished = new AtomicBoolean();

    /**
     * Set when a write throws; no further writes are made afterwards.
     */
    private volatile boolean aborted;

    /**
     * Total changes, for the progress line.
     */
    private final int total;

    /**
     * @param plugin   the owning plugin
     * @param folia    pace Folia's way
     * @param budgetMs the tick budget in milliseconds
     * @param plan     the plan to write
     * @param done     the receiver
     */
    public Applier(Plugin plugin, boolean folia, int budgetMs, Plan plan, Consumer<Result> done) {
        this.plugin = plugin;
        this.folia = folia;
        // A budget of 5 ms becomes 5,000,000 ns and is compared against System.nanoTime().
        this.budgetNanos = TimeUnit.MILLISECONDS.toNanos(budgetMs);
        this.done = done;
        // Counts every change, including those dropped for a missing world, so applied can end
        // below total.
        this.total = plan.changes().size();
        Map<String, Group> byChunk = new LinkedHashMap<>();
        for (var change : plan.changes()) {
            // Worlds are resolved once, here; a change whose world is not loaded now is counted
            // and never written.
            World world = Bukkit.getWorld(change.world());
            if (world == null) {
                missingWorld++;
                continue;
            }
            // The shift floors for negatives too: x = -1 gives chunk -1 and x = 17 gives chunk 1.
            int cx = change.x() >> 4;
            int cz = change.z() >> 4;
            // The key keeps worlds apart, and the linked map keeps chunks in first-seen plan order
            // and changes in plan order within each chunk.
            byChunk.computeIfAbsent(change.world() + ":" + cx + ":" + cz, k -> new Group(world, cx, cz, new ArrayList<>()))
                    .changes()
                    .add(change);
        }
        groups.addAll(byChunk.values());
    }

    /**
     * @return changes applied so far
     */
    public int applied() {
        return applied.get();
    }

    /**
     * @return total changes in the plan
     */
    public int total() {
        return total;
    }

    /**
     * Begins pacing.
     */
    public void start() {
        // A plan with no writable changes finishes at once, without scheduling anything.
        if (groups.isEmpty()) {
            finish();
        } else if (folia) {
            new FoliaRun().start();
        } else {
            new PaperRun().start();
        }
    }

    /**
     * Records a crash in a write and arms the stop.
     *
     * @param error the throwable
     */
    private void failed(Throwable error) {
        // Only the first failure is logged; the volatile flag makes the stop visible to every
        // region thread.
        if (!aborted) {
            aborted = true;
            plugin.getLogger().log(Level.SEVERE, "A rollback stopped partway after " + applied.get() + " blocks", error);
        }
    }

    /**
     * Delivers the result. Idempotent, because more than one exit runs it.
     */
    private void finish() {
        // A later call returns here, so done receives the result exactly once.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        // On Folia the order of previous follows thread interleaving across chunks, not plan
        // order.
        done.accept(new Result(applied.get(), missingWorld, List.copyOf(previous), System.nanoTime() - start,
                flatten(doneBlocks), flatten(doneContainers)));
    }

    /**
     * Flattens the per-change id arrays into one.
     *
     * @param batches the arrays
     * @return one array of every id
     */
    private static long[] flatten(ConcurrentLinkedQueue<long[]> batches) {
        return batches.stream().flatMapToLong(Arrays::stream).toArray();
    }

    /**
     * Writes changes from {@code start} until the time limit, returning the index it stopped at.
     *
     * @param group     the chunk
     * @param start     the first index to write
     * @param timeLimit when to stop for this tick at the latest
     * @return the index to resume from, or the group's size when it finished
     */
    private int apply(Group group, int start, long timeLimit) {
        List<Plan.Change> changes = group.changes();
        int index = start;
        // The abort flag is read before every write, so a failure elsewhere stops this loop too.
        while (index < changes.size() && !aborted) {
            var change = changes.get(index++);
            Block block = group.world().getBlockAt(change.x(), change.y(), change.z());
            if (change.isItems()) {
                items(block, change);
                doneContainers.add(change.ids());
            } else {
                // Blocks already in the target state are still counted and recorded.
                BlockData current = block.getBlockData();
                // The contents are captured before anything is written, so previous holds the
                // state from before the run.
                Contents currentContents = Contents.canHold(current.getMaterial()) ? Contents.of(block) : null;
                if (!current.equals(change.target())) {
                    if (currentContents != null) {
                        Contents.clear(block);
                    }
                    // Written without physics, so neighbours do not update in response.
                    block.setBlockData(change.target(), false);
                }
                // Contents are re-applied even when the block already matched its target.
                if (change.contents() != null) {
                    Contents.restore(block, change.contents());
                }
                // The old state is recorded under the same row ids, so an undo can trace it back
                // to the same log rows.
                previous.add(Plan.Change.block(change.world(), change.x(), change.y(), change.z(), current, currentContents, change.ids()));
                doneBlocks.add(change.ids());
            }
            applied.incrementAndGet();
            // The clock is read only after every 64th change, so one slice can run up to 63 writes
            // past its budget.
            if ((index & 63) == 0 && System.nanoTime() > timeLimit) {
                break; // out of budget for this tick; the next continues
            }
        }
        return index;
    }

    /**
     * Gives or takes a stack and records what actually moved.
     *
     * @param block  the container
     * @param change the change, with {@code delta} positive to give and negative to take
     */
    private void items(Block block, Plan.Change change) {
        // A null item, a zero delta or a block that is not a container returns silently; the
        // caller still counts the change and records its ids.
        if (change.item() == null || change.delta() == 0 || !(block.getState(false) instanceof Container container)) {
            return;
        }
        ItemStack quantity = change.item().clone();
        int wanted = Math.abs(change.delta());
        quantity.setAmount(wanted);
        // Both calls return the stacks that could not be added or removed.
        var spill = change.delta() > 0
                ? container.getInventory().addItem(quantity)
                : container.getInventory().removeItem(quantity);
        int failed = 0;
        for (ItemStack left : spill.values()) {
            failed += left.getAmount();
        }
        // With delta +10 and 3 left over, 7 moved, and -7 is recorded.
        int moved = wanted - failed;
        if (moved > 0) {
            // Only the amount that actually moved is recorded, reversed, for a later undo.
            previous.add(Plan.Change.items(
                    change.world(),
                    change.x(),
                    change.y(),
                    change.z(),
                    change.item(),
                    change.delta() > 0 ? -moved : moved,
                    change.ids()));
        }
    }

    /**
     * The Paper pacer.
     */
    private final class PaperRun {

        /** The plan's chunks, walked in order. */
        private final Iterator<Group> next = groups.iterator();

        /** Chunks being loaded ahead of the write line, with their completion promises. */
        private final ArrayDeque<Map.Entry<Group, CompletableFuture<Chunk>>> loading = new ArrayDeque<>();

        /** Where writing resumes in the chunk at the head of the loading queue. */
        private int index;

        /** Chunks this run loaded, which hold its ticket while they are written. */
        private final Set<Group> ticketed = Collections.newSetFromMap(new IdentityHashMap<>());

        /** Starts the loop. */
        void start() {
            // fill() can throw while requesting loads; the run then finishes before any tick is
            // scheduled.
            try {
                fill();
            } catch (RuntimeException error) {
                failed(error);
                finish();
                return;
            }
            Bukkit.getScheduler().runTask(plugin, this::tick);
        }

        /** Keeps {@link #AHEAD} chunk loads in flight. */
        private void fill() {
            while (loading.size() < AHEAD && next.hasNext()) {
                Group group = next.next();
                World world = group.world();
                if (world.isChunkLoaded(group.cx(), group.cz())) {
                    // Already resident: no ticket needed and nothing to wait on.
                    loading.add(
                            Map.entry(group, CompletableFuture.completedFuture(world.getChunkAt(group.cx(), group.cz()))
                            ));
                } else {
                    // The chunk is remembered as loaded by this run; its ticket is added only once
                    // writing reaches it.
                    loading.add(Map.entry(group, world.getChunkAtAsync(group.cx(), group.cz())));
                    ticketed.add(group);
                }
            }
        }

        /** Runs one step; on a failure releases tickets and finishes. */
        private void tick() {
            try {
                step();
            } catch (RuntimeException | LinkageError error) {
                failed(error);
                release();
                finish();
            }
        }

        /** Drops tickets still held, so a crash does not leave chunks force-loaded. */
        private void release() {
            // Only loads that completed normally have a Chunk to release a ticket from.
            for (var entry : loading) {
                if (ticketed.remove(entry.getKey())
                        && entry.getValue().isDone()
                        && !entry.getValue().isCompletedExceptionally()) {
                    entry.getValue().join().removePluginChunkTicket(plugin);
                }
            }
        }

        /** One tick's worth of work. */
        private void step() {
            long timeLimit = System.nanoTime() + budgetNanos;
            while (!loading.isEmpty() && System.nanoTime() < timeLimit) {
                var head = loading.peek();
                // Groups are written strictly in queue order, even when a later chunk finishes
                // loading first.
                if (!head.getValue().isDone()) {
                    break; // the write line overtook the load line; wait for it next tick
                }
                Group group = head.getKey();
                if (head.getValue().isCompletedExceptionally()) {
                    // An unloadable chunk drops its writes rather than leaving the run unable to finish.
                    ticketed.remove(group);
                    loading.poll();
                    index = 0;
                    fill();
                    continue;
                }
                Chunk chunk = head.getValue().join();
                // An index of 0 marks the group's first slice, so the ticket is added once and not
                // on every resumed tick.
                if (index == 0 && ticketed.contains(group)) {
                    // Keeps the chunk loaded while its group is written.
                    chunk.addPluginChunkTicket(plugin);
                }
                // The index carries across ticks when the group stops partway.
                index = apply(group, index, timeLimit);
                if (index < group.changes().size()) {
                    break; // out of budget; the next tick continues at index
                }
                if (ticketed.remove(group)) {
                    chunk.removePluginChunkTicket(plugin); // only chunks this run loaded carry its ticket
                }
                loading.poll();
                index = 0;
                fill();
            }
            // Finishing needs every queued load handled; otherwise the run continues on the next
            // tick.
            if (loading.isEmpty()) {
                finish();
            } else {
                Bukkit.getScheduler().runTaskLater(plugin, this::tick, 1L);
            }
        }
    }

    /**
     * The Folia pacer: each chunk is written on its region's scheduler.
     */
    private final class FoliaRun {

        /**
         * Groups not yet started.
         */
        private final Iterator<Group> next = groups.iterator();

        /**
         * Chunks in flight, used to know when to finish.
         */
        private final AtomicInteger running = new AtomicInteger();

        /**
         * Starts the first {@link #AHEAD} chunks.
         */
        void start() {
            // Extra launches beyond the group count return early, and the run does not finish
            // while any chunk is still running.
            for (int i = 0; i < AHEAD; i++) {
                launch();
            }
        }

        /**
         * Queues the next chunk's load, or finishes once nothing is left running.
         */
        private synchronized void launch() {
            // Synchronized because region threads share the iterator and the check before
            // finishing.
            if (aborted || !next.hasNext()) {
                // Each completed chunk calls launch(), so the last one to finish triggers
                // finish(); repeated calls are absorbed there.
                if (running.get() == 0) {
                    finish();
                }
                return;
            }
            Group group = next.next();
            // Counted before the load is requested, so running cannot reach zero while this chunk
            // is pending.
            running.incrementAndGet();
            group.world()
                    .getChunkAtAsync(group.cx(), group.cz())
                    .whenComplete((chunk, error) -> {
                        // A chunk that fails to load drops its writes but still counts as
                        // finished.
                        if (error != null || chunk == null) {
                            done();
                            return;
                        }
                        // Writing happens on the region that owns the chunk.
                        Bukkit.getRegionScheduler().execute(plugin, group.world(), group.cx(), group.cz(), () -> {
                            // The ticket holds the chunk loaded across the ticks its group takes
                            // to write.
                            chunk.addPluginChunkTicket(plugin);
                            work(group, chunk, 0);
                        });
                    });
        }

        /**
         * Writes one chunk, yielding between ticks.
         *
         * @param group the chunk
         * @param chunk the ticketed chunk
         * @param start where to begin
         */
        private void work(Group group, Chunk chunk, int start) {
            // A failed write stops the run; the ticket is still released below.
            int resumed = start;
            try {
                resumed = apply(group, start, System.nanoTime() + budgetNanos);
            } catch (RuntimeException | LinkageError error) {
                failed(error);
            }
            // A final copy is needed for the delayed lambda.
            int resume = resumed;
            // After an abort nothing is rescheduled; the ticket is released and the chunk counted
            // as finished.
            if (resume < group.changes().size() && !aborted) {
                Bukkit.getRegionScheduler()
                        .runDelayed(
                                plugin,
                                group.world(),
                                group.cx(),
                                group.cz(),
                                (ScheduledTask ignored) -> work(group, chunk, resume),
                                1L);
            } else {
                chunk.removePluginChunkTicket(plugin);
                done();
            }
        }

        /**
         * Accounts for a chunk finishing.
         */
        private void done() {
            running.decrementAndGet();
            launch();
        }
    }
}
