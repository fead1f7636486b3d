// Stand-in for Paper's API, written from this project's callers.
package io.papermc.paper.math;

/** A point; a block position has whole coordinates. */
public interface Position {
    int blockX();

    int blockY();

    int blockZ();

    static BlockPosition block(int x, int y, int z) {
        return new BlockPosition(x, y, z);
    }
}
