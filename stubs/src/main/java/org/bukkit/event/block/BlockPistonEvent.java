// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.event.block;

import java.util.Collections;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

/** A piston moves; fired before anything moved. */
public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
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
     * direction is dropped here; Bukkit keeps it for getDirection.
     */
    public BlockPistonEvent(Block block, List<Block> blocks, BlockFace direction) {
        super(block);
        this.blocks = blocks;
    }

    /** The blocks the piston moves. */
    public List<Block> getBlocks() {
        return Collections.unmodifiableList(blocks);
    }
}
