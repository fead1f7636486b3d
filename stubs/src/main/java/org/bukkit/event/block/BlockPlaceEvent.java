// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A player placed a block; fired once the world holds it, and undone if cancelled. */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    protected BlockState replacedBlockState;
    protected Player player;
    protected boolean canBuild;
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Block placedAgainst,
                           ItemStack itemInHand, Player thePlayer, boolean canBuild, EquipmentSlot hand) {
        // placedAgainst, itemInHand and hand are dropped here; Paper keeps them and returns them
        // from getBlockAgainst, getItemInHand and getHand.
        super(placedBlock);
        this.replacedBlockState = replacedBlockState;
        this.player = thePlayer;
        this.canBuild = canBuild;
    }

    public Player getPlayer() {
        return player;
    }

    /** What was there before. */
    public BlockState getBlockReplacedState() {
        return replacedBlockState;
    }

    public boolean canBuild() {
        return canBuild;
    }
}
