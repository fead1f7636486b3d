// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player has open: the container's inventory on top, their own below. */
public interface InventoryView {
    Inventory getTopInventory();

    HumanEntity getPlayer();
}
