// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener (any visibility, declared on its class or public). */
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls the event's listeners from LOWEST to MONITOR; a listener's exception is logged, not thrown. */
    void callEvent(Event event);

    Permission getPermission(String name);

    /** @throws IllegalArgumentException when a permission of that name exists */
    void addPermission(Permission permission);

    void removePermission(String name);
}
