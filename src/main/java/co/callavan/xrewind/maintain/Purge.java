package co.callavan.xrewind.maintain;

import co.callavan.xrewind.core.db.Database;
import co.callavan.xrewind.core.db.Dialect;
import co.callavan.xrewind.log.WriteGate;
import co.callavan.xrewind.storage.Clock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Deletes logged changes older than a cutoff.
 *
 * <p>
 * Two rules that aren't optional:
 * <ol>
 * <li><b>Small batches.</b> A single
 * {@code DELETE FROM block WHERE time < ?} on a huge table is one statement
 * that holds the writer for a long time — and all that time the live log is
 * queueing up behind it. So we delete at most {@value BATCH} rows, pause, and
 * go again. The purge takes longer overall; the server never notices it
 * ran.</li>
 * <li><b>It follows the writer.</b> Every delete takes the {@link WriteGate},
 * the same lock the live writer uses. SQLite allows one writer anyway, so this
 * isn't politeness — it keeps both from running into {@code SQLITE_BUSY}. The
 * purge takes the gate per batch so the live writer gets its turns in
 * between.</li>
 * </ol>
 */
public final class Purge {

    /**
     * Each delete removes at most this many rows. A batch that comes back this full is taken to
     * mean more rows remain.
     */
    private static final int BATCH = 5000;
    /** The tables that grow with every change and keep growing forever. */
    static final List<String> TABLES = List.of("block", "container", "entity", "text", "session");

    private Purge() {
    }

    /**
     * Purges everything older than {@code cutoff}, returning how many rows went.
     * Run it off the main thread — it sleeps between batches and can be slow.
     */
    public static long run(Database database, WriteGate gate, int cutoff) throws SQLException {
        // Rows deleted so far. When an interrupt stops the purge early, this partial count is
        // returned and the interrupt flag is set again so callers can tell.
        long deleted = 0;
        try (Connection connection = database.connect()) {
            // Tables go one at a time in TABLES order, and each is drained below the cutoff before
            // the next begins.
            for (String table : TABLES) {
                try (PreparedStatement delete = connection.prepareStatement(purgeStatement(database, table))) {
                    // Bound once, because the same prepared statement is rerun for every batch.
                    delete.setInt(1, cutoff);
                    int removed;
                    do {
                        try {
                            gate.enter();
                        } catch (InterruptedException shuttingDown) {
                            Thread.currentThread().interrupt();
                            return deleted;
                        }
                        try {
                            removed = delete.executeUpdate();
                        } finally {
                            gate.exit();
                        }

                        deleted += removed;
                        // Yield between full batches: the live writer needs the engine
                        // to itself for a moment, and the disk would appreciate the rest.
                        if (removed == BATCH) {
                            try {
                                TimeUnit.MILLISECONDS.sleep(20);
                            } catch (InterruptedException shuttingDown) {
                                Thread.currentThread().interrupt();
                                return deleted;
                            }
                        }
                    } while (removed == BATCH);
                }
            }

            // SQLite keeps deleted pages in the file, so without this a purged
            // database never gets any smaller.
            if (database.dialect() == Dialect.SQLITE && deleted > 0) {
                vacuum(connection, gate);
            }
        }
        return deleted;
    }

    private static String purgeStatement(Database database, String table) {
        if (database.dialect() == Dialect.MYSQL) {
            // MySQL takes a LIMIT on DELETE directly.
            return database.sql("DELETE FROM {p}" + table + " WHERE time < ? LIMIT " + BATCH);
        }
        // SQLite has no reliable row limit on DELETE without compile-time options,
        // so it picks a batch of ids and deletes those.
        return database.sql("DELETE FROM {p}" + table
                + " WHERE id IN (SELECT id FROM {p}" + table + " WHERE time < ? LIMIT " + BATCH + ")");
    }

    /**
     * Gives SQLite's free pages back to the filesystem, a batch at a time. Plain
     * {@code VACUUM} rewrites the entire file under an exclusive lock; this only
     * moves pages that are already free.
     */
    private static void vacuum(Connection connection, WriteGate gate) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Each call reclaims one batch of free pages, so keep going while the
            // freelist is still non-empty *and* still shrinking — a busy server may
            // refill pages between calls, and an engine that ignores the request
            // would otherwise spin here forever.
            long before = freePages(statement);
            while (before > 0) {
                try {
                    gate.enter();
                } catch (InterruptedException shuttingDown) {
                    Thread.currentThread().interrupt();
                    return;
                }
                try {
                    statement.execute("PRAGMA incremental_vacuum(" + VACUUM_PAGES + ")");
                } finally {
                    gate.exit();
                }
                long after = freePages(statement);
                if (after >= before) {
                    return; // an engine not in incremental mode just ignores the pragma
                }
                before = after;
            }
        }
    }

    private static long freePages(Statement statement) throws SQLException {
        try (ResultSet rows = statement.executeQuery("PRAGMA freelist_count")) {
            // An empty result counts as no free pages, which ends the vacuum loop.
            return rows.next() ? rows.getLong(1) : 0L;
        }
    }

    /**
     * Free pages released per incremental_vacuum call, with the gate held for each call.
     */
    static final int VACUUM_PAGES = 2000;

    /** "Older than this many days" → the cutoff as a storage timestamp. */
    public static int daysAgo(int days) {
        // 86_400L keeps the product in long: 30,000 days is 2,592,000,000 seconds, which is past
        // the int range.
        return secondsAgo(days * 86_400L);
    }

    /**
     * "Older than this many seconds" → the cutoff as a storage timestamp. The clamp
     * to {@code int} lives here, once, rather than at every caller.
     */
    public static int secondsAgo(long seconds) {
        // Only the low end is clamped, so a cutoff below Integer.MIN_VALUE becomes that value.
        return (int) Math.max(Integer.MIN_VALUE, Clock.now() - seconds);
    }
}
