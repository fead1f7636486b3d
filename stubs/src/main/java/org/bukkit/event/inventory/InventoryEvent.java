// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** An event about what a player has open. */
public abstract class InventoryEvent extends Event {
    protected InventoryView transaction;

    public InventoryEvent(InventoryView transaction) {
        this.transaction = transaction;
    }

    /** The container's inventory, the top one. */
    public Inventory getInventory() {
        return transaction.getTopInventory();
    }
}
