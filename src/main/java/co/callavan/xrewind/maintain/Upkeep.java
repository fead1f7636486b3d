package co.callavan.xrewind.maintain;

import co.callavan.xrewind.XRewind;
import co.callavan.xrewind.config.XRConfig;
import co.callavan.xrewind.core.db.Database;
import co.callavan.xrewind.core.text.Durations;
import co.callavan.xrewind.core.text.Placeholders;
import co.callavan.xrewind.log.WriteGate;
import co.callavan.xrewind.rollback.Rollbacks;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;

/**
 * The two things an administrator runs: purging old history, and importing
 * what CoreProtect had recorded.
 */
public final class Upkeep {

    /** The meta record that says whether, and when, CoreProtect was imported. */
    private static final String IMPORTED = "coreprotect-import";

    private final XRewind plugin;
    /**
     * Guards against two imports at once. The finally below clears it however the import ends.
     */
    private final AtomicBoolean importing = new AtomicBoolean();

    public Upkeep(XRewind plugin) {
        this.plugin = plugin;
    }

    private XRConfig.UpkeepMessages messages() {
        return plugin.config().messages().upkeep();
    }

    /** Deletes changes older than {@code seconds}; refuses anything under a day. */
    public void purge(CommandSender sender, long seconds) {
        // 86,400 seconds is one day. Anything shorter is refused before the database is touched.
        if (seconds < 86_400) {
            messages().purgeTooRecent().send(sender);
            return;
        }

        Database database = ready(sender);
        if (database == null) {
            return;
        }

        messages().purging().send(sender);
        plugin.tasks().async(() -> {
            try {
                // Deleting behind unwritten entries would be pointless work for rows
                // that are about to land.
                plugin.writer().flush(2_000);
                // The cutoff is measured from after the flush, not from when the command was sent.
                long deleted = Purge.run(database, plugin.writer().gate(), Purge.secondsAgo(seconds));
                String count = String.format("%,d", deleted);

                // An interrupted purge stops with a quiet, partial result. Reporting
                // that as a success would claim a cleanup that did not happen.
                if (Thread.currentThread().isInterrupted()) {
                    plugin.getLogger().warning("A purge was stopped partway, after deleting " + count + " changes.");
                    reply(sender, () -> messages().purgeInterrupted().send(sender, Placeholders.text("count", count)));
                    return;
                }
                reply(sender, () -> messages().purged().send(sender,
                        Placeholders.text("count", count),
                        Placeholders.text("time", Durations.format(Duration.ofSeconds(seconds)))));
            } catch (SQLException | RuntimeException exception) {
                plugin.getLogger().log(Level.WARNING, "A purge failed", exception);
                reply(sender, () -> plugin.config().errorMessages().failed().send(sender));
            }
        });
    }

    /**
     * Imports CoreProtect's history. Without {@code again} it refuses to run a
     * second time, since that would log the same changes twice.
     */
    public void importCoreProtect(CommandSender sender, boolean again) {
        // Checked before the flag is taken, so a missing database never leaves importing set.
        Database database = ready(sender);
        if (database == null) {
            return;
        }
        // One import at a time.
        if (!importing.compareAndSet(false, true)) {
            messages().importRunning().send(sender);
            return;
        }
        plugin.tasks().async(() -> {
            try {
                // Any stored value blocks a rerun, including "partway, ..." from an import that
                // didn't finish. Only again gets past it.
                String done = meta(database, IMPORTED);
                if (done != null && !again) {
                    reply(sender, () -> messages().importedBefore().send(sender, Placeholders.text("date", done)));
                    return;
                }

                CoreProtectImport.Source source;
                try {
                    // The parent of the data folder is the plugins folder, which is where find
                    // looks for CoreProtect.
                    source = CoreProtectImport.find(plugin.getDataFolder().toPath().getParent());
                } catch (IllegalStateException missing) {
                    reply(sender, () -> messages().importFailed().send(sender, Placeholders.text("reason", missing.getMessage())));
                    return;
                }

                reply(sender, () -> messages().importing().send(sender, Placeholders.text("source", source.description())));

                // Stamped before any row is written, so an import that dies halfway
                // is remembered as partway rather than as never run.
                setMeta(database, plugin.writer().gate(), IMPORTED, "partway, " + LocalDate.now());

                long started = System.nanoTime();
                // Blocks this async thread for the whole import. At this point entries are only
                // queued, not yet written.
                long imported = new CoreProtectImport(source, plugin.queue(), plugin.getLogger()).run();

                // Wait only for what the import itself put in the queue, not for
                // whatever the live log keeps adding after it.
                long target = plugin.writer().target();
                while (!plugin.writer().flushed(target, 5_000)) {
                    // Checked after each 5-second wait that ends without the target flushed.
                    String problem = plugin.writer().problem();
                    if (problem != null) {
                        // The writer has reported a problem; the import isn't saved, so it fails.
                        throw new IllegalStateException("what was imported couldn't be saved: " + problem);
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    // A writer that isn't running will never drain this.
                    if (!plugin.writer().started()) {
                        throw new IllegalStateException("xRewind stopped before what was imported was saved");
                    }
                }
                // Marked complete only after the flush, never before it.
                setMeta(database, plugin.writer().gate(), IMPORTED, LocalDate.now().toString());

                // Covers both the import and the flush wait.
                double elapsed = (System.nanoTime() - started) / 1e9;
                plugin.getLogger().info("Imported " + String.format("%,d", imported)
                        + " changes from CoreProtect in " + Rollbacks.seconds(elapsed) + "s.");
                reply(sender, () -> messages().imported().send(sender,
                        Placeholders.text("count", String.format("%,d", imported)),
                        Placeholders.text("seconds", Rollbacks.seconds(elapsed))));
            } catch (SQLException | RuntimeException exception) {
                plugin.getLogger().log(Level.WARNING, "The CoreProtect import failed", exception);
                reply(sender, () -> messages().importFailed().send(sender,
                        Placeholders.text("reason", String.valueOf(exception.getMessage()))));
            } catch (InterruptedException exception) {
                // The meta record stays "partway", so the import isn't taken for done.
                Thread.currentThread().interrupt();
                plugin.getLogger().warning("The CoreProtect import was stopped partway.");
                reply(sender, () -> messages().importInterrupted().send(sender));
            } finally {
                // Runs on every path, including the early returns above.
                importing.set(false);
            }
        });
    }

    private Database ready(CommandSender sender) {
        Database database = plugin.storage().database();
        if (database == null) {
            // Tells the sender, then returns null so the caller stops.
            plugin.config().messages().lookup().notReady().send(sender);
        }
        return database;
    }

    // ------------------------------------------------------- the meta record

    private static String meta(Database database, String name) throws SQLException {
        try (
                Connection connection = database.connect();
                PreparedStatement statement = connection.prepareStatement(
                        database.sql("SELECT value FROM {p}meta WHERE name = ?"))) {
            statement.setString(1, name);
            try (ResultSet rows = statement.executeQuery()) {
                // Null when no row exists for the name.
                return rows.next() ? rows.getString(1) : null;
            }
        }
    }

    /**
     * Writes one meta value, updating the row if it exists and inserting it
     * otherwise. Goes through the gate — SQLite has a single writer and this is an
     * ordinary one.
     */
    private static void setMeta(Database database, WriteGate gate, String name, String value)
            throws SQLException, InterruptedException {
        // Entered before connecting. The finally below exits it even when connecting fails.
        gate.enter();
        try (Connection connection = database.connect()) {
            try (
                    PreparedStatement update = connection.prepareStatement(
                            database.sql("UPDATE {p}meta SET value = ? WHERE name = ?"))) {
                update.setString(1, value);
                update.setString(2, name);
                // Update first and insert only when no row matched. Both run on one connection
                // under the gate, so no other gated write lands between them.
                if (update.executeUpdate() > 0) {
                    return;
                }
            }
            try (
                    PreparedStatement insert = connection.prepareStatement(
                            database.sql("INSERT INTO {p}meta (name, value) VALUES (?, ?)"))) {
                insert.setString(1, name);
                insert.setString(2, value);
                insert.executeUpdate();
            }
        } finally {
            gate.exit();
        }
    }

    private void reply(CommandSender sender, Runnable action) {
        try {
            // If the reply can't be scheduled, this logs at FINE and drops the reply, so the
            // failure never reaches the task that called it.
            plugin.tasks().sender(sender, action);
        } catch (RuntimeException gone) {
            plugin.getLogger().log(Level.FINE, "Couldn't reply to " + sender.getName(), gone);
        }
    }

}
