// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A player uses a bucket; fired before the world changes. */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private final Block block;
    private final Material bucket;
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public PlayerBucketEvent(Player who, Block block, Block blockClicked, BlockFace blockFace,
                             Material bucket, ItemStack itemInHand, EquipmentSlot hand) {
        super(who);
        this.block = block;
        // blockClicked, blockFace, itemInHand and hand are dropped here; Paper keeps them for
        // getBlockClicked, getBlockFace, getItemStack and getHand.
        this.bucket = bucket;
    }

    /** The block the liquid goes into or comes out of. */
    public Block getBlock() {
        return block;
    }

    /** The bucket in hand. */
    public Material getBucket() {
        return bucket;
    }
}
