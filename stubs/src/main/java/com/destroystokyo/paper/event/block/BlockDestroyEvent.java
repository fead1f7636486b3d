// Stand-in for Paper's API, written from this project's callers.
package com.destroystokyo.paper.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;

/**
 * The game destroys a block, e.g. one that lost its support when a neighbour went. Fired while the
 * block is still there; getNewState is what replaces it.
 */
public class BlockDestroyEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final BlockData newState;
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    /**
     * effectBlock and willDrop are ignored here, while Paper's event keeps both for its own
     * getters.
     */
    public BlockDestroyEvent(Block block, BlockData newState, BlockData effectBlock, boolean willDrop) {
        super(block);
        this.newState = newState;
    }

    public BlockData getNewState() {
        return newState.clone();
    }
}
