/*
 * Schedules an async repeating job that reads the keep-days setting on every run and, when it is
 * positive and storage has a database, passes a cutoff of that many days ago to Purge.run with the
 * writer's gate, logging the deleted count or any failure.
 */
package co.callavan.xrewind.maintain;

import co.callavan.xrewind.XRewind;
import co.callavan.xrewind.core.db.Database;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.time.Duration;
import java.util.logging.Level;

/** Once a day, deletes anything older than the configured keep-days. Off when that's 0 or less. */
public final class AutoPurge implements co.callavan.xrewind.core.Module {

    private final XRewind plugin;
    /**
     * Null until enable() runs, which is why disable() checks it before cancelling.
     */
    private ScheduledTask task;

    public AutoPurge(XRewind plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        // Five minutes after enabling, then every day.
        task = plugin.tasks().asyncRepeating(this::run, Duration.ofMinutes(5), Duration.ofDays(1));
    }

    @Override
    public void disable() {
        if (task != null) {
            task.cancel();
        }
    }

    private void run() {
        int keepDays = plugin.config().purge().keepDays();
        Database database = plugin.storage().database();
        // Both values are read fresh on each run, so a config change applies at the next pass
        // without rescheduling.
        if (keepDays <= 0 || database == null) {
            return;
        }
        try {
            long deleted = Purge.run(database, plugin.writer().gate(), Purge.daysAgo(keepDays));
            // A run that deletes nothing stays silent in the log.
            if (deleted > 0) {
                plugin.getLogger().info(
                        "Purged " + String.format("%,d", deleted) + " changes older than " + keepDays + " days.");
            }
        } catch (Exception exception) {
            // Any exception from the purge, including SQL errors, is logged as a warning rather
            // than thrown out of the task.
            plugin.getLogger().log(Level.WARNING, "The daily purge failed; it tries again tomorrow", exception);
        }
    }
}
