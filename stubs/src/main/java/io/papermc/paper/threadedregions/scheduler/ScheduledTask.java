// Stand-in for Paper's API, written from this project's callers.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {
    Plugin getOwningPlugin();

    boolean isRepeatingTask();

    boolean isCancelled();

    /** Stops future runs; a run in progress finishes. */
    void cancel();
}
