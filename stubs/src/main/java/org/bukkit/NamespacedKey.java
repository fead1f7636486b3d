// Stand-in for Paper's API, written from this project's callers.
package org.bukkit;

/** A namespace and a key: {@code minecraft:stone}. */
public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // Only null and empty parts are refused, while Bukkit's constructor also rejects
        // characters outside its allowed set.
        if (namespace == null || namespace.isEmpty() || key == null || key.isEmpty())
            throw new IllegalArgumentException("A namespaced key needs a namespace and a key");
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
