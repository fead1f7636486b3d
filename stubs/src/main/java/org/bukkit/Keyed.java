// Stand-in for Paper's API, written from this project's callers.
package org.bukkit;

/** Something with a namespaced key, such as a material or an entity type. */
public interface Keyed {
    NamespacedKey getKey();
}
