// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
