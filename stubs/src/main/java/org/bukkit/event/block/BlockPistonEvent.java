// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.event.block;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

/** A piston moves; fired before anything moved. */
public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private final BlockFace direction;
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public BlockPistonEvent(Block block, BlockFace direction) {
        super(block);
        this.direction = direction;
    }

    public boolean isSticky() {
        return block.getType() == Material.STICKY_PISTON;
    }

    /** Which way the blocks move. */
    public BlockFace getDirection() {
        return direction;
    }
}
