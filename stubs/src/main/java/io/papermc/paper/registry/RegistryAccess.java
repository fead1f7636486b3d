// Stand-in for Paper's API, written from this project's callers.
package io.papermc.paper.registry;

import org.bukkit.Registry;

/** The game's registries. The stand-in has none: nothing that runs asks for one. */
public final class RegistryAccess {
    private static final RegistryAccess INSTANCE = new RegistryAccess();

    private RegistryAccess() {
    }

    public static RegistryAccess registryAccess() {
        return INSTANCE;
    }

    /** @throws UnsupportedOperationException always: the stand-in keeps no registry */
    public <T> Registry<T> getRegistry(RegistryKey<T> key) {
        throw new UnsupportedOperationException("the stand-in has no registry " + key);
    }
}
