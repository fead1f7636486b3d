// Stand-in for Paper's API, written from this project's callers.
package io.papermc.paper.registry;

import java.util.Set;

import net.kyori.adventure.key.Key;

import org.bukkit.Registry;

/** The game's registries. The stand-in knows a small set of sounds, enough for the plug-in's settings. */
public final class RegistryAccess {
    private static final RegistryAccess INSTANCE = new RegistryAccess();

    private static final Set<Key> SOUNDS = Set.of(
            Key.key("block.ender_chest.open"), Key.key("block.ender_chest.close"),
            Key.key("block.chest.open"), Key.key("block.chest.close"),
            Key.key("block.note_block.pling"), Key.key("block.note_block.bass"),
            Key.key("block.note_block.bell"), Key.key("block.note_block.chime"),
            Key.key("block.anvil.land"), Key.key("block.lever.click"), Key.key("block.stone_button.click_on"),
            Key.key("entity.experience_orb.pickup"), Key.key("entity.player.levelup"),
            Key.key("entity.item.pickup"), Key.key("entity.villager.no"), Key.key("entity.villager.yes"),
            Key.key("ui.button.click"), Key.key("ui.toast.challenge_complete"));

    private RegistryAccess() {
    }

    public static RegistryAccess registryAccess() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(RegistryKey<T> key) {
        if (key == RegistryKey.SOUND_EVENT) {
            return (Registry<T>) (Registry<Key>) sound -> SOUNDS.contains(sound) ? sound : null;
        }
        throw new IllegalArgumentException("no registry " + key);
    }
}
