package co.callavan.xrewind.log;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

/**
 * What is waiting to be written. Changes are appended to it and the writer pulls from it.
 *
 * <p>It is bounded: past the bound, new entries are dropped and counted rather than
 * logged, so an unreachable database can't fill the server's memory. {@link #dropped()}
 * reports what was thrown away.
 */
public final class LogQueue {
    /** Queued changes at which the writer is woken. */
    static final int BATCH = 2000;

    /** Queued changes at which a warning is logged. */
    static final int WARN_AT = 100_000;

    /** What it will hold before it starts throwing changes away. */
    static final int LIMIT = 1_000_000;

    private final Queue<Entry> entries = new ConcurrentLinkedQueue<>();
    /**
     * A separate counter, because ConcurrentLinkedQueue.size() walks the whole queue.
     */
    private final AtomicInteger size = new AtomicInteger();
    private final AtomicLong dropped = new AtomicLong();
    private final Logger logger;

    private volatile Thread writer;
    private volatile Set<String> excluded = Set.of();
    /**
     * poll() increments this without atomicity, so it only counts correctly with a single polling
     * thread.
     */
    private volatile long taken;
    private volatile BooleanSupplier held = () -> false;

    public LogQueue(Logger logger) {
        this.logger = logger;
    }

    /** Worlds whose changes aren't logged. */
    public void excludeWorlds(Set<String> worlds) {
        excluded = worlds;
    }

    /** Never blocks. */
    public void add(Entry entry) {
        // The volatile field is read once, so the whole check uses one set.
        var excluded = this.excluded;
        if (!excluded.isEmpty() && entry.world() != null && excluded.contains(entry.world())) return;

        // The slot is reserved before adding, so concurrent adders can't together go past LIMIT.
        int count = size.incrementAndGet();
        if (count > LIMIT) {
            size.decrementAndGet();
            // Logged only for the first dropped change.
            if (dropped.getAndIncrement() == 0) logger.severe(LIMIT + " changes are waiting to be saved, so new ones aren't being logged. "
                    + "Check the database; /xrewind status shows how many were missed.");
            return;
        }
        entries.add(entry);
        // This fires on every add that brings the count to exactly WARN_AT, so it fires again
        // after the queue drains below it and fills up again.
        if (count == WARN_AT) {
            // Logged once, when the queue reaches this size.
            logger.warning(WARN_AT + " changes are waiting to be saved: "
                    + (held.getAsBoolean() ? "a plugin is holding writes for a backup." : "the database is slow or can't be reached."));
        }
        // Only the add that reaches exactly BATCH wakes the writer from here.
        if (count == BATCH) {
            var thread = this.writer;
            // Nothing is woken until writer() has been called.
            if (thread != null) LockSupport.unpark(thread);
        }
    }

    Entry poll() {
        var entry = entries.poll();
        if (entry != null) {
            taken++;
            size.decrementAndGet();
        }
        return entry;
    }

    /** How many entries have been taken from the queue so far. */
    long taken() {
        return taken;
    }

    /** Tells whether writes are being held, for the backlog warning. */
    void held(BooleanSupplier held) {
        this.held = held;
    }

    void writer(Thread writer) {
        this.writer = writer;
    }

    public int size() {
        return size.get();
    }

    /** Changes that have been thrown away since startup rather than saved. */
    public long dropped() {
        return dropped.get();
    }
}
