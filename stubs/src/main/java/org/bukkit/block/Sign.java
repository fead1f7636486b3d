// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

/** A sign's two sides of text. */
public interface Sign extends BlockState {
    SignSide getSide(Side side);

    boolean isWaxed();

    void setWaxed(boolean waxed);
}
