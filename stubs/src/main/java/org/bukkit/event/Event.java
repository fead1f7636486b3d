// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.event;

import org.bukkit.Bukkit;

/** Base of every event. An asynchronous event must be fired off the main thread, a synchronous one on it. */
public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();

    /** Fires this event; false when a listener cancelled it. */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable cancellable && cancellable.isCancelled());
    }

    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
