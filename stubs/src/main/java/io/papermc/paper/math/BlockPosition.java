// Stand-in for Paper's API, written from this project's callers.
package io.papermc.paper.math;

/** A block's position; equal when the coordinates are. */
public record BlockPosition(int blockX, int blockY, int blockZ) implements Position {
}
