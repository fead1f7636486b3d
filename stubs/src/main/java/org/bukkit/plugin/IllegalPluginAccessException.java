// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.plugin;

/** Thrown when a disabled plug-in registers a listener or schedules a task. */
public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
