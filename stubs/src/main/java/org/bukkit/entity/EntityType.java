// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** The kinds of entity the stand-in knows. */
public enum EntityType implements Keyed {
    PLAYER(true), ZOMBIE(true), SKELETON(true), CREEPER(true), ENDERMAN(true), WITHER(true),
    RAVAGER(true), SILVERFISH(true), COW(true), PIG(true), SHEEP(true), VILLAGER(true), BEE(true),
    FOX(true), TURTLE(true), SNOW_GOLEM(true), RABBIT(true), ALLAY(true),
    TNT(false), FALLING_BLOCK(false), WITHER_SKULL(false), FIREBALL(false);

    private final boolean alive;
    private final NamespacedKey key;

    EntityType(boolean alive) {
        this.alive = alive;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public boolean isAlive() {
        return alive;
    }

    /** The type of a name such as "creeper" or "minecraft:creeper"; null when none. */
    public static EntityType fromName(String name) {
        if (name == null) return null;
        String plain = name.toLowerCase(Locale.ROOT);
        // Bukkit's fromName does no such stripping, so "minecraft:creeper" gives null there; here
        // it gives CREEPER.
        if (plain.startsWith("minecraft:")) plain = plain.substring("minecraft:".length());
        for (EntityType type : values()) if (type.key.getKey().equals(plain)) return type;
        return null;
    }
}
