// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.ExplosionResult;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** An entity explodes; fired before any block is destroyed. */
public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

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

    public EntityExplodeEvent(Entity what, Location location, List<Block> blocks, float yield,
                              ExplosionResult result) {
        super(what);
        // location, yield and result are ignored here; Paper keeps them for getLocation, getYield
        // and getExplosionResult.
        this.blocks = blocks;
    }

    /** The blocks it destroys; listeners may change the list. */
    public List<Block> blockList() {
        return blocks;
    }
}
