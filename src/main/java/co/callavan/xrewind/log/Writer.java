package co.callavan.xrewind.log;

import co.callavan.xrewind.core.db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.inventory.ItemStack;

/**
 * The background thread which turns logged changes into database rows.
 * It holds one connection of its own, opened and closed as needed.
 * <p>
 * It commits every half a second while entries keep coming, and steps aside
 * while an administrative write holds the gate. A failed batch is rolled back
 * whole and retried, and a server that won't answer waits longer and longer
 * (thirty seconds at most) between tries. A batch that keeps failing on a
 * living connection is written one entry at a time, dropping the entries the
 * database won't take.
 */
public final class Writer implements Runnable {

    /** The most entries written in one commit. */
    static final int MAX_BATCH = 10_000;
    /** How often to commit when entries keep trickling in. */
    static final long FLUSH_NANOS = TimeUnit.MILLISECONDS.toNanos(500L);
    private static final long MAX_BACKOFF_NANOS = TimeUnit.SECONDS.toNanos(30L);

    private final LogQueue queue;
    private final Supplier<Database> databases;
    private final Logger logger;

    private final List<Entry> batch = new ArrayList<>();

    private volatile Thread thread;
    private volatile boolean running;
    /** The thread that the last stop left running, which the next one waits out. */
    private Thread outlived;

    private Database database;
    private Connection connection;
    private Dictionaries dictionaries;
    private PreparedStatement blocks;
    private PreparedStatement sessions;
    private PreparedStatement containers;
    private PreparedStatement kills;
    private PreparedStatement texts;

    private long backoffNanos;

    /** Consecutive failures allowed before the batch is split to find the bad rows. */
    static final int ISOLATE_AFTER = 3;

    /** Failures on a living connection since the batch last committed, for deciding when to isolate. */
    private int failures;
    /** Whether the failing batch is being written one entry at a time. */
    private boolean isolating;

    /**
     * These counters are changed only on the writer thread; volatile lets other threads read them.
     */
    private volatile long dropped;
    private volatile long written;
    private volatile long lastBatchNanos;
    private volatile int lastBatchSize;
    private volatile String problem;

    /** The claim on the database that administrative writes take. */
    private final WriteGate gate;

    /** Returned by {@link #step()} when the writer should end. */
    private static final long STOP = -1L;

    /**
     * @param queue     the queue to drain
     * @param databases whatever database is in good standing right now
     * @param logger    logs connection and write trouble
     */
    public Writer(LogQueue queue, Supplier<Database> databases, Logger logger) {
        this.queue = queue;
        this.databases = databases;
        this.logger = logger;
        this.gate = new WriteGate(logger);
        queue.held(gate::closed);
        // A released claim wakes the writer so it can get back to draining.
        gate.onRelease(() -> {
            Thread thread = this.thread;
            if (thread != null) LockSupport.unpark(thread);
        });
    }

    /** The claim administrative writes should take. */
    public WriteGate gate() {
        return gate;
    }

    /**
     * Starts the writer on a fresh thread, unless it is already started.
     */
    public synchronized void start() {
        if (thread != null) return;
        running = true;
        Thread before = outlived;
        thread = new Thread(() -> {
            // A writer that outlived its stop ends first, so two never share the batch and the
            // connection.
            try {
                if (before != null) before.join();
            } catch (InterruptedException e) {
                return;
            }
            run();
        }, "xRewind writer");
        thread.setDaemon(true);
        queue.writer(thread);
        thread.start();
    }

    /**
     * Lets the writer drain what's still queued, waits for it to end, and
     * reports what couldn't be saved.
     *
     * @param duration how long to wait for the writer to end
     * @param unit     the unit
     */
    public synchronized void stop(long duration, TimeUnit unit) {
        if (thread == null) return;
        // running is cleared before the unpark, so the woken writer sees it and starts its final
        // drain.
        running = false;
        LockSupport.unpark(thread);
        try {
            thread.join(unit.toMillis(duration));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (thread.isAlive()) {
            // The writer outlived the wait. The interrupt is its only other signal: it ends at its
            // next turn, and a new start waits for that.
            thread.interrupt();
            outlived = thread;
        }
        int lost = queue.size() + batch.size();
        if (lost > 0) {
            logger.warning(lost + " logged changes couldn't be saved before stopping"
                    + (problem == null ? "." : ": " + problem));
        }
        thread = null;
        // Claims are released only after the thread is forgotten, so no administrative write stays
        // blocked on a writer that is gone.
        gate.releaseAll();
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            Database active = databases.get();
            // With no database and the writer stopping, the loop ends and whatever is still queued
            // is reported as lost by stop().
            if (active != null && connected(active)) {
                // While stopping, the final drain goes ahead even under a held claim;
                // otherwise the writer waits out the claim.
                if (!running) {
                    gate.enterAnyway();
                } else if (!gate.tryEnter()) {
                    // The writer parks until the claim may be held no longer, but a released
                    // claim unparks it sooner.
                    LockSupport.parkNanos(gate.heldNanos());
                    continue;
                }
                long wait;
                try {
                    wait = step();
                } finally {
                    // Released in finally, so an exception from step() can't leave the claim held.
                    gate.exit();
                }
                if (wait != STOP) {
                    if (wait > 0) {
                        LockSupport.parkNanos(wait);
                    }
                    continue;
                }
            } else if (running) {
                LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1L));
                continue;
            }
            break;
        }
        disconnect();
    }

    /** One turn at the database. Returns how long to rest, or {@link #STOP}. */
    private long step() {
        // A batch that kept failing goes entry by entry until it is through.
        if (isolating && !batch.isEmpty()) {
            isolate();
            return 0;
        }

        Entry next;
        // After a failed write the batch still holds its old entries, so this only tops it up to
        // MAX_BATCH.
        while (batch.size() < MAX_BATCH && (next = queue.poll()) != null) {
            batch.add(next);
        }

        if (batch.isEmpty()) {
            // Nothing left: wait for more, or end once stopping.
            if (running) {
                return FLUSH_NANOS;
            }
            return STOP;
        }

        if (write()) {
            backoffNanos = 0;
            failures = 0;
            // Rest only when the queue is short; otherwise go straight on.
            return (batch.isEmpty() && queue.size() < LogQueue.BATCH && running)
                    ? FLUSH_NANOS : 0;
        }

        // Failures on a living connection point at the batch itself and lead to
        // isolating it; a lost connection is dropped and retried with backoff.
        boolean connected = alive();
        disconnect();
        // When stopping, the failed batch is left in place, and stop() counts it among the lost
        // changes.
        if (!running) return STOP;
        // A lost connection resets the count, so isolation needs ISOLATE_AFTER (3) consecutive
        // failures while the server still answers.
        failures = connected ? failures + 1 : 0;
        if (failures >= ISOLATE_AFTER) {
            isolating = true;
            failures = 0;
            return 0;
        }
        // Backoff starts at 1 s (0 doubled is lifted to the 1 s floor) and then doubles: 1, 2, 4,
        // 8, 16, then 30 s, since 32 is capped. Any success resets it to 0.
        backoffNanos = Math.min(MAX_BACKOFF_NANOS,
                Math.max(TimeUnit.SECONDS.toNanos(1L), backoffNanos * 2));
        return backoffNanos;
    }

    /**
     * Opens a connection and its prepared statements, loading the dictionaries
     * from the database, unless the given database is already connected.
     */
    private boolean connected(Database current) {
        // The same Database object with an open connection is reused. Any other object from the
        // supplier forces a fresh connection.
        if (current == database && connection != null) return true;
        disconnect();
        try {
            Connection opened = current.connect();
            // Assigned before anything can fail, so disconnect() in the catch closes it.
            connection = opened;
            Dictionaries restored = new Dictionaries();
            restored.load(opened, current);
            // Each batch is committed by hand, so it goes out whole or not at all.
            opened.setAutoCommit(false);
            blocks = opened.prepareStatement(current.sql(
                    "INSERT INTO {p}block (time, user, world, x, y, z, action, old_state, new_state, extra, rolled_back) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"));
            sessions = opened.prepareStatement(current.sql(
                    "INSERT INTO {p}session (time, user, world, x, y, z, action) VALUES (?, ?, ?, ?, ?, ?, ?)"));
            containers = opened.prepareStatement(current.sql(
                    "INSERT INTO {p}container (time, user, world, x, y, z, action, material, item, amount, rolled_back) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"));
            kills = opened.prepareStatement(current.sql(
                    "INSERT INTO {p}entity (time, user, world, x, y, z, action, type) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"));
            texts = opened.prepareStatement(current.sql(
                    "INSERT INTO {p}text (time, user, world, x, y, z, kind, message) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"));
            // database is set last, so a connection that failed part-way is never mistaken for a
            // ready one.
            dictionaries = restored;
            database = current;
            return true;
        } catch (SQLException e) {
            fail("couldn't connect to " + current.description() + ": " + e.getMessage(), e);
            disconnect();
            return false;
        }
    }

    /** Writes and commits the current batch, keeping it for a retry on failure. */
    private boolean write() {
        long start = System.nanoTime();
        List<Entry.MarkRolledBack> marks = new ArrayList<>();
        try {
            for (Entry entry : batch) {
                switch (entry) {
                    case Entry.BlockChange change -> {
                        blocks.setInt(1, change.time());
                        blocks.setInt(2, dictionaries.user(change.actor()));
                        blocks.setInt(3, dictionaries.world(change.world()));
                        blocks.setInt(4, change.x());
                        blocks.setInt(5, change.y());
                        blocks.setInt(6, change.z());
                        blocks.setByte(7, change.action());
                        blocks.setInt(8, dictionaries.state(change.before()));
                        blocks.setInt(9, dictionaries.state(change.after()));
                        // Block changes without contents store SQL NULL in the extra column.
                        if (change.contents() == null) blocks.setNull(10, Types.INTEGER);
                        else blocks.setInt(10, dictionaries.bytes(Contents.write(change.contents())));
                        blocks.setInt(11, 0);
                        blocks.addBatch();
                    }
                    case Entry.ContainerChange change -> {
                        // The key and bytes describe a single item. The count is stored separately
                        // in the amount column.
                        ItemStack one = change.item().asOne();
                        containers.setInt(1, change.time());
                        containers.setInt(2, dictionaries.user(change.actor()));
                        containers.setInt(3, dictionaries.world(change.world()));
                        containers.setInt(4, change.x());
                        containers.setInt(5, change.y());
                        containers.setInt(6, change.z());
                        containers.setByte(7, change.action());
                        containers.setInt(8, dictionaries.name(one.getType().getKey().toString()));
                        containers.setInt(9, dictionaries.bytes(one.serializeAsBytes()));
                        containers.setInt(10, change.amount());
                        containers.setInt(11, 0);
                        containers.addBatch();
                    }
                    case Entry.Kill kill -> {
                        kills.setInt(1, kill.time());
                        kills.setInt(2, dictionaries.user(kill.actor()));
                        kills.setInt(3, dictionaries.world(kill.world()));
                        kills.setInt(4, kill.x());
                        kills.setInt(5, kill.y());
                        kills.setInt(6, kill.z());
                        // Kills always store action 0.
                        kills.setByte(7, Actions.KILL);
                        kills.setInt(8, dictionaries.name(kill.type()));
                        kills.addBatch();
                    }
                    case Entry.Text text -> {
                        texts.setInt(1, text.time());
                        texts.setInt(2, dictionaries.user(text.actor()));
                        texts.setInt(3, dictionaries.world(text.world()));
                        texts.setInt(4, text.x());
                        texts.setInt(5, text.y());
                        texts.setInt(6, text.z());
                        texts.setByte(7, text.kind());
                        texts.setString(8, text.message());
                        texts.addBatch();
                    }
                    case Entry.Session session -> {
                        sessions.setInt(1, session.time());
                        sessions.setInt(2, dictionaries.user(session.actor()));
                        sessions.setInt(3, dictionaries.world(session.world()));
                        sessions.setInt(4, session.x());
                        sessions.setInt(5, session.y());
                        sessions.setInt(6, session.z());
                        sessions.setByte(7, session.action());
                        sessions.addBatch();
                    }
                    case Entry.MarkRolledBack mark -> marks.add(mark);
                    case Entry.ImportedBlock block -> {
                        blocks.setInt(1, block.time());
                        blocks.setInt(2, dictionaries.user(block.actor()));
                        blocks.setInt(3, dictionaries.world(block.world()));
                        blocks.setInt(4, block.x());
                        blocks.setInt(5, block.y());
                        blocks.setInt(6, block.z());
                        blocks.setByte(7, block.action());
                        blocks.setInt(8, dictionaries.name(block.before()));
                        blocks.setInt(9, dictionaries.name(block.after()));
                        blocks.setNull(10, Types.INTEGER);
                        blocks.setInt(11, block.rolledBack() ? 1 : 0);
                        blocks.addBatch();
                    }
                    case Entry.ImportedContainer container -> {
                        containers.setInt(1, container.time());
                        containers.setInt(2, dictionaries.user(container.actor()));
                        containers.setInt(3, dictionaries.world(container.world()));
                        containers.setInt(4, container.x());
                        containers.setInt(5, container.y());
                        containers.setInt(6, container.z());
                        containers.setByte(7, container.action());
                        containers.setInt(8, dictionaries.name(container.material()));
                        containers.setInt(9, dictionaries.bytes(container.item()));
                        containers.setInt(10, container.amount());
                        containers.setInt(11, container.rolledBack() ? 1 : 0);
                        containers.addBatch();
                    }
                }
            }
            // Dictionary rows go out first, in the same transaction, before the rows that refer to
            // them.
            dictionaries.write(connection, database);
            // Statements run by kind in this fixed order, not in the batch's order, so rows of
            // different kinds aren't inserted in the order they were logged.
            blocks.executeBatch();
            sessions.executeBatch();
            containers.executeBatch();
            kills.executeBatch();
            texts.executeBatch();
            // Marks come after the inserts of the same batch.
            for (Entry.MarkRolledBack mark : marks) {
                mark(mark);
            }
            connection.commit();
            // Called only once the commit has gone through; a rollback skips it.
            dictionaries.committed();
            // Marks count toward written as well, so flush targets, which count every entry taken,
            // can be reached.
            written += batch.size();
            lastBatchSize = batch.size();
            lastBatchNanos = System.nanoTime() - start;
            // The batch is cleared only on success. On failure it stays whole for the retry.
            batch.clear();
            if (problem != null) {
                logger.info("Saving logged changes again.");
                problem = null;
            }
            return true;
        } catch (SQLException | RuntimeException e) {
            // RuntimeException too, so a failure while preparing an entry costs a
            // retry rather than the thread.
            try {
                connection.rollback();
                // Nothing of the failed write stays behind for the next write on this connection:
                // the statements' rows are cleared, and the names are read back as committed.
                for (PreparedStatement statement : List.of(blocks, sessions, containers, kills, texts)) {
                    statement.clearBatch();
                }
                Dictionaries restored = new Dictionaries();
                restored.load(connection, database);
                dictionaries = restored;
            } catch (SQLException ignored) {
                // The connection is beyond saving; whatever comes next replaces it.
            }
            fail("couldn't save " + batch.size() + " logged changes: " + e.getMessage()
                    + " Trying again.", e);
            return false;
        }
    }

    /**
     * Writes the failing batch one entry at a time, dropping the entries the
     * database won't take. Returns early on connection trouble, or when an
     * administrative write holds the gate, leaving the remainder in the batch.
     */
    private void isolate() {
        // write() works on the batch field, so the failing entries are copied out and fed back one
        // at a time. An entry that fails on a living connection is dropped; the rest are written
        // one per commit.
        List<Entry> failing = new ArrayList<>(batch);
        batch.clear();
        for (int i = 0; i < failing.size(); i++) {
            // Skipping this for i == 0 means each call writes at least one entry before yielding
            // to a closed gate. While stopping, the gate is ignored so the final drain can finish.
            if (i > 0 && running && gate.closed()) {
                batch.addAll(failing.subList(i, failing.size()));
                return;
            }
            batch.add(failing.get(i));
            if (!write()) {
                // write() keeps the failed entry in the batch; take it out again.
                batch.clear();
                // A dead connection means the entry may be fine, so it and everything after it go
                // back into the batch. isolating stays true, so the next step resumes here instead
                // of refilling from the queue.
                if (!alive()) {
                    batch.addAll(failing.subList(i, failing.size()));
                    disconnect();
                    return;
                }
                dropped++;
                logger.warning("Dropped one logged change the database wouldn't take ("
                        + failing.get(i).getClass().getSimpleName() + "): " + problem);
                // Clearing the problem lets the next bad entry be logged too, since fail() logs a
                // message only when it differs from the last one. It also stops flush callers from
                // failing over an entry already dropped.
                problem = null;
            }
        }
        // Reached only after every entry was either committed or dropped.
        isolating = false;
        problem = null;
    }

    /** Pings the connection, for telling bad rows from a lost server. */
    private boolean alive() {
        try {
            // The ping waits up to 2 seconds for an answer.
            return connection != null && connection.isValid(2);
        } catch (SQLException e) {
            return false;
        }
    }

    /** How many entries were dropped as uninsertable. */
    public long dropped() {
        return dropped;
    }

    private void mark(Entry.MarkRolledBack mark) throws SQLException {
        long[] ids = mark.ids();
        // IDs are sent in chunks of at most 500 per statement. For example, 1200 ids become
        // statements of 500, 500 and 200.
        for (int from = 0; from < ids.length; from += 500) {
            int to = Math.min(ids.length, from + 500);
            StringBuilder sql = new StringBuilder(
                    database.sql("UPDATE {p}" + mark.table() + " SET rolled_back = ? WHERE id IN ("));
            for (int i = from; i < to; i++) {
                sql.append(i == from ? "?" : ", ?");
            }
            try (PreparedStatement statement = connection.prepareStatement(sql.append(")").toString())) {
                statement.setInt(1, mark.rolledBack() ? 1 : 0);
                for (int i = from; i < to; i++) {
                    // Parameter 1 is rolled_back, so the ids start at parameter 2.
                    statement.setLong(i - from + 2, ids[i]);
                }
                statement.executeUpdate();
            }
        }
    }

    private void fail(String message, Exception cause) {
        // A recurring failure is logged only once, and SQL failures without
        // their stack trace.
        if (!message.equals(problem)) {
            // SQL failures are logged without a stack trace; any other exception is logged with
            // one.
            logger.log(Level.WARNING, message, cause instanceof SQLException ? null : cause);
        }
        // The problem is recorded even when its log line is suppressed.
        problem = message;
    }

    private void disconnect() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // Dropping a connection we're done with; the next one replaces it.
            }
        }
        connection = null;
        database = null;
        dictionaries = null;
        blocks = null;
        sessions = null;
        containers = null;
        kills = null;
        texts = null;
    }

    /**
     * Waits until the work queued before the call is committed or dropped.
     *
     * @param maxMillis the longest to wait
     * @return {@code false} on timeout or while there is a problem
     */
    public boolean flush(long maxMillis) {
        return flushed(target(), maxMillis);
    }

    /** The point a flush would have to reach, as a count of entries ever taken. */
    public long target() {
        // Size is read before taken. An entry taken between the two reads is then counted twice
        // rather than missed, so the target errs high.
        long size = queue.size();
        return queue.taken() + size;
    }

    /**
     * Waits until {@code target} entries are committed or dropped.
     *
     * @param target    from {@link #target()}
     * @param maxMillis the longest to wait
     * @return {@code false} on timeout or while there is a problem
     */
    public boolean flushed(long target, long maxMillis) {
        // Polls the counts every few milliseconds rather than waiting to be woken.
        Thread current = thread;
        // Without a thread nothing will advance the counts, so this is a one-off check.
        if (current == null) return done(target) && problem == null;
        // Cuts short the writer's rest so queued entries go out now instead of after up to
        // FLUSH_NANOS.
        LockSupport.unpark(current);
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(maxMillis);
        // Any problem ends the wait early with false, even one that later clears.
        while (!done(target) && problem == null
                && System.nanoTime() < deadline && !Thread.currentThread().isInterrupted()) {
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(5));
        }
        return done(target) && problem == null;
    }

    private boolean done(long target) {
        // Dropped entries count as done, so a flush can succeed even though some of its entries
        // were never saved.
        return written + dropped >= target;
    }

    /** Whether the writer has a thread (including mid-stop). */
    public boolean started() {
        return thread != null;
    }

    /** How many logged changes have been committed. */
    public long written() {
        return written;
    }

    /** How long the last commit took. */
    public long lastBatchNanos() {
        return lastBatchNanos;
    }

    /** How many changes the last commit held. */
    public int lastBatchSize() {
        return lastBatchSize;
    }

    /** The current problem, or {@code null} if saving is healthy. */
    public String problem() {
        return problem;
    }
}
