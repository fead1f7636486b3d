// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryView;

/** A player's body. */
public interface HumanEntity extends LivingEntity {
    /** What the player has open, or null when no container is. */
    InventoryView getOpenInventory();
}
