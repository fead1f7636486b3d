// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.block.sign;

public enum Side {
    FRONT, BACK
}
