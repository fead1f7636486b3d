// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A block is set on fire; fired before the fire is there. */
public class BlockIgniteEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Entity ignitingEntity;
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public BlockIgniteEvent(Block theBlock, IgniteCause cause, Entity ignitingEntity) {
        this(theBlock, cause, ignitingEntity, null);
    }

    /**
     * cause and ignitingBlock are dropped here; Bukkit keeps them for getCause and
     * getIgnitingBlock.
     */
    public BlockIgniteEvent(Block theBlock, IgniteCause cause, Entity ignitingEntity, Block ignitingBlock) {
        super(theBlock);
        this.ignitingEntity = ignitingEntity;
    }

    /** The player who lit it, or null. */
    public Player getPlayer() {
        return ignitingEntity instanceof Player player ? player : null;
    }

    public enum IgniteCause {
        /**
         * Bukkit has more causes, such as SPREAD.
         */
        FLINT_AND_STEEL
    }
}
