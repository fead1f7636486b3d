// Stand-in for Paper's API, written from this project's callers.
package io.papermc.paper.registry;

import net.kyori.adventure.key.Key;

/** Names one of the game's registries. */
public final class RegistryKey<T> {
    public static final RegistryKey<Key> SOUND_EVENT = new RegistryKey<>("sound_event");

    private final String name;

    private RegistryKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
