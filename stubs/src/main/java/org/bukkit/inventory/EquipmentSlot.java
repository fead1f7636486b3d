// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.inventory;

public enum EquipmentSlot {
    /**
     * Only HAND here; Paper also has OFF_HAND and the armor slots.
     */
    HAND
}
