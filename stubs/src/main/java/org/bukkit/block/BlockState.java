// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A block's data and what it holds, at one moment. */
public interface BlockState {
    Block getBlock();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Material getType();

    BlockData getBlockData();

    /** Writes this state back; without force, only while the block is still of this type. */
    boolean update(boolean force, boolean applyPhysics);
}
