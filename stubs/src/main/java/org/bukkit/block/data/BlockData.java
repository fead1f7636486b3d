// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.BlockState;

/** A material and the values of its properties. Equal when the string forms are. */
public interface BlockData extends Cloneable {
    Material getMaterial();

    /** e.g. {@code minecraft:oak_stairs[facing=north,half=bottom,shape=straight,waterlogged=false]} */
    String getAsString();

    BlockData clone();

    /** A state of this data that is in no world. */
    BlockState createBlockState();
}
