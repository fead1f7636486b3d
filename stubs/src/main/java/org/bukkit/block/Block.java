// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** One position in a world; reads and writes go to the world. Equal when world and position are. */
public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    BlockData getBlockData();

    /** With applyPhysics false, neighbours are not updated (nothing falls off). */
    void setBlockData(BlockData data, boolean applyPhysics);

    Block getRelative(int dx, int dy, int dz);

    Block getRelative(BlockFace face);

    Block getRelative(BlockFace face, int distance);

    /** A snapshot of the block; changes to it need {@link BlockState#update}. */
    BlockState getState();

    /** With useSnapshot false, the state reads and writes the live block. */
    BlockState getState(boolean useSnapshot);
}
