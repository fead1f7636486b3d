// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A hopper or the like moves an item between two inventories; fired before it moves. */
public class InventoryMoveItemEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Inventory source;
    private final Inventory destination;
    private ItemStack item;
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public InventoryMoveItemEvent(Inventory sourceInventory, ItemStack itemStack,
                                  Inventory destinationInventory, boolean didSourceInitiate) {
        this.source = sourceInventory;
        this.item = itemStack;
        // didSourceInitiate is ignored here; Paper uses it in getInitiator to return either the
        // source or the destination.
        this.destination = destinationInventory;
    }

    public Inventory getSource() {
        return source;
    }

    public Inventory getDestination() {
        return destination;
    }

    /** A copy of the item being moved. */
    public ItemStack getItem() {
        return item.clone();
    }
}
