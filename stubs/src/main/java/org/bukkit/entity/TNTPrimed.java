// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.entity;

/** Lit TNT. */
public interface TNTPrimed extends Entity {
    /** Who or what lit it, or null. */
    Entity getSource();

    void setSource(Entity source);
}
