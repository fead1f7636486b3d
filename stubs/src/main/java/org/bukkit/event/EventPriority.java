// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.event;

/** Listeners run from LOWEST to MONITOR. */
public enum EventPriority {
    /**
     * Bukkit also has LOW, HIGH and HIGHEST between these.
     */
    LOWEST, NORMAL, MONITOR
}
