// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.plugin;

public enum ServicePriority {
    /**
     * Only Normal; Bukkit also has Lowest, Low, High and Highest.
     */
    Normal
}
