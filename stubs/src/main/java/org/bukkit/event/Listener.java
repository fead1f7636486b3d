// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods registerEvents picks up. */
public interface Listener {
}
