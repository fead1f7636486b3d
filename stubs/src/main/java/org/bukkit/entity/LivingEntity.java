// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.entity;

/** An entity that lives and can die. */
public interface LivingEntity extends Entity {
    /** The player who killed it, or null. */
    Player getKiller();
}
