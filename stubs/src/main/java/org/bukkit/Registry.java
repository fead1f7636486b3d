// Stand-in for Paper's API, written from this project's callers.
package org.bukkit;

import net.kyori.adventure.key.Key;

/** The game's entries of one kind, by key. */
public interface Registry<T> {
    /** The entry, or null when the registry has none of that key. */
    T get(Key key);
}
