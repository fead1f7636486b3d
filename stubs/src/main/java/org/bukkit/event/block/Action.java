// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.event.block;

/** What a player did with a click. */
public enum Action {
    /**
     * Bukkit also has LEFT_CLICK_AIR, RIGHT_CLICK_AIR and PHYSICAL.
     */
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK
}
