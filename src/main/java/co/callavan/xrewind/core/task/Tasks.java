/*
 * Wraps the schedulers that Paper and Folia share, so each kind of work is handed over with the
 * plugin as its owner. async and asyncRepeating are for work off the server's threads, global is
 * for the server-wide region, and sender is for work tied to whoever ran a command. Each method
 * passes the task straight to a scheduler and keeps no state beyond the plugin.
 */
package co.callavan.xrewind.core.task;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Where the plugin's work runs, the same on Paper and Folia. Like the server's schedulers, each
 * method throws while the plugin is disabled; callers count on that to notice a stop.
 */
public final class Tasks {

    private final Plugin plugin;

    public Tasks(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Runs off the server's threads, at once. */
    public void async(Runnable task) {
        Bukkit.getAsyncScheduler().runNow(plugin, scheduled -> task.run());
    }

    /** Runs off the server's threads after {@code delay}, then every {@code period}. */
    public ScheduledTask asyncRepeating(Runnable task, Duration delay, Duration period) {
        // Both durations become whole milliseconds, so any part below a millisecond is dropped.
        return Bukkit.getAsyncScheduler().runAtFixedRate(plugin, scheduled -> task.run(),
                delay.toMillis(), period.toMillis(), TimeUnit.MILLISECONDS);
    }

    /** Runs on the global region, which on Paper is the main thread. */
    public void global(Runnable task) {
        Bukkit.getGlobalRegionScheduler().execute(plugin, task);
    }

    /**
     * Runs where it is safe to talk to {@code sender}: a player's own region, anyone else the
     * global one. A player who has left by then is skipped, as there is nobody to tell.
     */
    public void sender(CommandSender sender, Runnable task) {
        if (sender instanceof Player player) {
            // The null is the retired callback, so nothing runs in place of the task when the
            // player is gone.
            player.getScheduler().run(plugin, scheduled -> task.run(), null);
        } else {
            global(task);
        }
    }
}
