// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.block.sign;

import java.util.List;

import net.kyori.adventure.text.Component;

/** One side of a sign: four lines. */
public interface SignSide {
    /** The four lines, as a copy. */
    List<Component> lines();

    void line(int index, Component line);
}
