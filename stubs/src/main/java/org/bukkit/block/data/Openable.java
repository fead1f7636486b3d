// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.block.data;

public interface Openable extends BlockData {
    boolean isOpen();
}
