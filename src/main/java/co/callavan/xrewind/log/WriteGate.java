package co.callavan.xrewind.log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * Lets other plugins pause the log writer, for example for a backup, while keeping
 * writing from being held forever.
 */
public final class WriteGate {
    /** What all the overlapping holds together may pause writing for before new holds are refused. */
    static final long MAX_CLOSED_NANOS = TimeUnit.SECONDS.toNanos(60);

    private final Logger logger;
    private final long maxClosedNanos;
    private final Object lock = new Object();
    private final Set<Hold> holds = new HashSet<>();
    private final List<Hold> waiting = new ArrayList<>();
    /**
     * Writes entered and not yet exited.
     */
    private int turns;
    /**
     * When the first of a run of overlapping holds was taken. Refusal is measured from here.
     */
    private long closedAt;
    /**
     * Once set, this stays set until a write exits with no holds, or until releaseAll.
     */
    private boolean refusing;
    private volatile boolean closed;
    private volatile Runnable wake = () -> {};

    public WriteGate(Logger logger) {
        this(logger, MAX_CLOSED_NANOS);
    }

    WriteGate(Logger logger, long maxClosedNanos) {
        this.logger = logger;
        this.maxClosedNanos = maxClosedNanos;
    }

    /** What to run when the last hold is let go, so the writer is never left waiting for it. */
    void onRelease(Runnable wake) {
        this.wake = wake;
    }

    /** One pause of writing. */
    public final class Hold {
        private final CompletableFuture<Void> ready = new CompletableFuture<>();
        private final long maxNanos;
        /**
         * A deadline in System.nanoTime terms. exit() resets it once a waiting hold becomes ready.
         */
        private long until;

        private Hold(long maxNanos) {
            this.maxNanos = maxNanos;
        }

        /**
         * Completes once no writes are running; fails if the hold is refused, times out
         * or is let go first.
         */
        public CompletableFuture<Void> ready() {
            return ready;
        }

        public boolean held() {
            synchronized (lock) {
                return holds.contains(this);
            }
        }

        /** Lets it go. Safe to call more than once. */
        public void release() {
            boolean opened;
            synchronized (lock) {
                // A second call returns here, so the exception and the wake happen only once.
                if (!holds.remove(this)) return;
                waiting.remove(this);
                opened = opened();
            }
            // Anyone still waiting on it finds out.
            ready.completeExceptionally(new CancellationException("The hold was let go before it was ready"));
            // The wake runs outside the lock.
            if (opened) wake.run();
        }
    }

    /**
     * Asks for writing to pause for at most {@code maxNanos}. The hold is refused once
     * overlapping holds have kept writing paused for too long.
     */
    public Hold hold(long maxNanos) {
        var hold = new Hold(maxNanos);
        boolean readyNow = false, refused = false;
        int expired;
        synchronized (lock) {
            long now = System.nanoTime();
            expired = expire(now);
            // Holds that have covered the whole window trip refusal: a run that began at 0 s
            // refuses a hold asked for at 61 s while others are still held.
            if (!holds.isEmpty() && now - closedAt >= maxClosedNanos) refusing = true;
            refused = refusing;
            if (!refused) {
                if (holds.isEmpty()) {
                    closedAt = now;
                    closed = true;
                }
                holds.add(hold);
                hold.until = now + maxNanos;
                // Ready at once when nothing is being written; otherwise ready once the running writes exit.
                readyNow = turns == 0;
                if (!readyNow) waiting.add(hold);
            }
        }
        warn(expired);
        // Futures are completed outside the lock, so their callbacks never run while it is held.
        if (readyNow) hold.ready.complete(null);
        else if (refused) hold.ready.completeExceptionally(
                new IllegalStateException("Writes have been held for "
                        + TimeUnit.NANOSECONDS.toSeconds(maxClosedNanos)
                        + " seconds by holds that overlap; try again once what's waiting is written"));
        else CompletableFuture.delayedExecutor(maxNanos, TimeUnit.NANOSECONDS)
                .execute(() -> giveUp(hold));
        return hold;
    }

    /** Fails a hold that is still waiting for writes to finish once its time is up. */
    private void giveUp(Hold hold) {
        boolean opened;
        synchronized (lock) {
            // The hold has already been made ready or released.
            if (!waiting.remove(hold)) return;
            holds.remove(hold);
            opened = opened();
        }
        hold.ready.completeExceptionally(new TimeoutException(
                "Writes running didn't finish within " + TimeUnit.NANOSECONDS.toMillis(hold.maxNanos) + " ms"));
        if (opened) wake.run();
    }

    /** Enters whether or not anything is held. */
    public void enterAnyway() {
        synchronized (lock) {
            // This counts as a running write even while something is held. Holds asked for
            // meanwhile wait for its exit().
            turns++;
        }
    }

    /** Enters only if nothing is held now. */
    public boolean tryEnter() {
        int expired;
        boolean entered;
        synchronized (lock) {
            expired = expire(System.nanoTime());
            entered = holds.isEmpty();
            if (entered) turns++;
        }
        warn(expired);
        return entered;
    }

    /** Waits until nothing is held, then enters. */
    public void enter() throws InterruptedException {
        for (;;) {
            int expired;
            synchronized (lock) {
                long now = System.nanoTime();
                // Expired holds are warned about outside the lock before trying again.
                expired = expire(now);
                // Expired holds are dropped first. The loop then checks again after warning.
                if (expired == 0) {
                    if (holds.isEmpty()) {
                        turns++;
                        return;
                    }
                    // Sleeps until the earliest hold runs out. notifyAll in opened() wakes it
                    // sooner.
                    TimeUnit.NANOSECONDS.timedWait(lock, Math.max(1, earliest() - now));
                }
            }
            warn(expired);
        }
    }

    public void exit() {
        List<Hold> ready;
        synchronized (lock) {
            turns--;
            // Refusal is lifted only when a write exits with nothing held.
            if (holds.isEmpty()) refusing = false;
            // Waiting holds become ready only when the last running write exits.
            if (turns > 0 || waiting.isEmpty()) return;
            long now = System.nanoTime();
            ready = List.copyOf(waiting);
            waiting.clear();
            // A hold's time is counted from when it is ready, not from when it was asked for.
            for (var hold : ready) hold.until = now + hold.maxNanos;
        }
        // A future the caller has already completed or cancelled can't become ready, so that hold
        // is dropped instead of keeping writes paused.
        for (var hold : ready) if (!hold.ready.complete(null)) hold.release();
    }

    /** Whether any hold has paused writing. */
    public boolean closed() {
        return closed;
    }

    /** Whether a write is in progress. */
    public boolean writing() {
        synchronized (lock) {
            return turns > 0;
        }
    }

    /** How much longer writing may be held; zero once nothing is. */
    public long heldNanos() {
        synchronized (lock) {
            // At least 1, so a held gate never reads as zero.
            return holds.isEmpty() ? 0 : Math.max(1, earliest() - System.nanoTime());
        }
    }

    void releaseAll() {
        List<Hold> held;
        synchronized (lock) {
            held = List.copyOf(holds);
            holds.clear();
            waiting.clear();
            refusing = false;
            // With holds cleared this always reports open, and it resets closed.
            opened();
        }
        held.forEach(hold -> hold.ready.completeExceptionally(
                new CancellationException("xRewind stopped")));
        if (!held.isEmpty()) wake.run();
    }

    /** Wakes anyone waiting on the lock; true if no holds are left. */
    private boolean opened() {
        // notifyAll needs the monitor. Every caller holds the lock.
        lock.notifyAll();
        if (!holds.isEmpty()) return false;
        closed = false;
        return true;
    }

    private long earliest() {
        long earliest = Long.MAX_VALUE;
        for (var hold : holds) earliest = Math.min(earliest, hold.until);
        return earliest;
    }

    /** Drops holds that outlived their time and aren't waiting; returns how many. */
    private int expire(long now) {
        int expired = 0;
        for (var it = holds.iterator(); it.hasNext(); ) {
            var hold = it.next();
            // Holds still waiting are left to giveUp. The deadline is compared by subtraction, so
            // it keeps working when nanoTime wraps.
            if (hold.until - now <= 0 && !waiting.contains(hold)) {
                it.remove();
                expired++;
            }
        }
        if (expired > 0) opened();
        return expired;
    }

    /** Called outside the lock. */
    private void warn(int count) {
        // One warning for each hold that expired.
        for (int i = 0; i < count; i++) logger.warning("A plugin held the writer for a backup and didn't let go, so writing carries on.");
    }
}
