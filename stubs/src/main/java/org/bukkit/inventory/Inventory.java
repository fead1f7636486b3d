// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.inventory;

import java.util.HashMap;

/** Item slots. Empty slots read as null. */
public interface Inventory {
    int getSize();

    /** Adds the items where they fit; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** Removes the items; returns what could not be found, by argument index. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    /** A copy of the slots. */
    ItemStack[] getContents();

    /** Sets every slot; the array may not be longer than the inventory. */
    void setContents(ItemStack[] items);

    void clear();

    InventoryHolder getHolder(boolean useSnapshot);
}
