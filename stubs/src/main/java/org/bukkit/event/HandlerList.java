// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event class, kept in priority order. Each event class holds one in a static field. */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() {
        ALL.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        // Bukkit throws IllegalStateException when the same registered listener is added twice;
        // this stub keeps the duplicate, so it runs twice.
        listeners.add(listener);
        // A stable sort keeps registration order within one priority.
        listeners.sort(Comparator.comparing(RegisteredListener::getPriority));
        baked = listeners.toArray(new RegisteredListener[0]);
    }

    public void unregister(Listener listener) {
        remove(registered -> registered.getListener() == listener);
    }

    public void unregister(Plugin plugin) {
        remove(registered -> registered.getPlugin() == plugin);
    }

    private synchronized void remove(Predicate<RegisteredListener> which) {
        if (listeners.removeIf(which)) {
            baked = listeners.toArray(new RegisteredListener[0]);
        }
    }

    public RegisteredListener[] getRegisteredListeners() {
        return baked;
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL) {
            list.unregister(listener);
        }
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) {
            list.unregister(plugin);
        }
    }
}
