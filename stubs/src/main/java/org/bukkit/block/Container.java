// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.block;

import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;

/** A block with item slots. */
public interface Container extends BlockState, BlockInventoryHolder {
    /** The live inventory; for a chest that is half of a pair, both halves. */
    @Override
    Inventory getInventory();
}
