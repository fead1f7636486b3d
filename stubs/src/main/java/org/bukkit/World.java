// Stand-in for Paper's API, written from this project's callers.
package org.bukkit;

import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.generator.WorldInfo;

/** A loaded world. */
public interface World extends WorldInfo {
    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    BlockData getBlockData(int x, int y, int z);

    boolean isChunkLoaded(int x, int z);

    Chunk getChunkAt(int x, int z);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z);

    Location getSpawnLocation();
}
