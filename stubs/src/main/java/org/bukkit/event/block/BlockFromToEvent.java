// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** Liquid spreads from one block into the next; fired before it gets there. */
public class BlockFromToEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Block to;
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public BlockFromToEvent(Block block, BlockFace face) {
        this(block, block.getRelative(face), face);
    }

    public BlockFromToEvent(Block block, Block toBlock) {
        this(block, toBlock, BlockFace.SELF);
    }

    /**
     * face is dropped here; Bukkit keeps it for getFace.
     */
    private BlockFromToEvent(Block block, Block to, BlockFace face) {
        super(block);
        this.to = to;
    }

    public Block getToBlock() {
        return to;
    }
}
