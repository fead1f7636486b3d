// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.ExplosionResult;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * A block explodes, such as a bed or a respawn anchor used in the wrong dimension. The block is
 * already gone when this fires; its state says what it was.
 */
public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final BlockState blockState;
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
     * yield and result are dropped in this stub; Bukkit keeps them for getYield, setYield and
     * getExplosionResult.
     */
    public BlockExplodeEvent(Block what, BlockState blockState, List<Block> blocks, float yield,
                             ExplosionResult result) {
        super(what);
        this.blockState = blockState;
        this.blocks = blocks;
    }

    public BlockState getExplodedBlockState() {
        return blockState;
    }

    /** The blocks it destroys; listeners may change the list. */
    public List<Block> blockList() {
        return blocks;
    }
}
