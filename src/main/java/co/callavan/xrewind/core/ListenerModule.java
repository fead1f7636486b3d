/*
 * Ties a module's switch to Bukkit event registration: enable registers every handler method of
 * the subclass under the given plugin, and disable removes this object from all handler lists.
 */
package co.callavan.xrewind.core;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/**
 * A module that is a listener: it listens while it is on, and not at all while it is off.
 */
public abstract class ListenerModule implements Module, Listener {

    /**
     * The owner the handlers are registered under.
     */
    private final Plugin plugin;

    protected ListenerModule(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void disable() {
        // Takes this listener out of every event's list, so a later enable doesn't register it
        // twice.
        HandlerList.unregisterAll(this);
    }
}
