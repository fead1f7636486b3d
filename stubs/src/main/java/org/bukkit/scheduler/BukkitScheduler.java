// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Paper's main-thread scheduler; Folia refuses it with UnsupportedOperationException. Delays are in ticks. */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
}
