// Stand-in for Paper's API, written from this project's callers.
package io.papermc.paper.math;

/** A block's position; equal when the coordinates are. */
public record BlockPosition(int blockX, int blockY, int blockZ) implements Position {
    @Override
    public double x() {
        return blockX;
    }

    @Override
    public double y() {
        return blockY;
    }

    @Override
    public double z() {
        return blockZ;
    }
}
