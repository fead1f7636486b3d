// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.inventory;

import org.bukkit.block.Block;

/** An inventory holder that is a block. */
public interface BlockInventoryHolder extends InventoryHolder {
    Block getBlock();
}
