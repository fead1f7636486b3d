// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/** A chest, which may be half of a double chest. */
public interface Chest extends Container {
    /** This half's own slots. */
    Inventory getBlockInventory();
}
