// Stand-in for Paper's API, written from this project's callers.
package org.bukkit;

/** What an explosion does to the blocks it reaches. */
public enum ExplosionResult {
    /**
     * Bukkit's enum also has KEEP, DESTROY_WITH_DECAY and TRIGGER_BLOCK.
     */
    DESTROY
}
