// Stand-in for Paper's API, written from this project's callers.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the global region's tick thread. */
public interface GlobalRegionScheduler {
    void execute(Plugin plugin, Runnable task);

    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task);
}
