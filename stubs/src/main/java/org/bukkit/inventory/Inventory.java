// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Location;

/** Item slots. Empty slots read as null. */
public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Adds the items where they fit; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** Removes the items; returns what could not be found, by argument index. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    /** A copy of the slots. */
    ItemStack[] getContents();

    /** Sets every slot; the array may not be longer than the inventory. */
    void setContents(ItemStack[] items);

    void clear();

    boolean isEmpty();

    InventoryHolder getHolder();

    InventoryHolder getHolder(boolean useSnapshot);

    Location getLocation();
}
