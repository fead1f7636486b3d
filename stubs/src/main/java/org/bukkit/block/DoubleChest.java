// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** The holder of a double chest's inventory; the left side is the half whose slots come first. */
public class DoubleChest implements InventoryHolder {
    private final Inventory inventory;
    private final InventoryHolder left;
    public DoubleChest(Inventory inventory, InventoryHolder left) {
        this.inventory = inventory;
        this.left = left;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * useSnapshot is ignored here; Paper looks the left half up from the inventory each call.
     */
    public InventoryHolder getLeftSide(boolean useSnapshot) {
        return left;
    }
}
