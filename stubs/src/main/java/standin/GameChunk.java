// Stand-in for Paper's server, written from this project's callers.
package standin;

import org.bukkit.Chunk;
import org.bukkit.plugin.Plugin;

/** A chunk of a GameWorld; equal when world and coordinates are. */
public record GameChunk(GameWorld world, int x, int z) implements Chunk {
    @Override
    public boolean addPluginChunkTicket(Plugin plugin) {
        return world.ticket(x, z, plugin, true);
    }

    @Override
    public boolean removePluginChunkTicket(Plugin plugin) {
        return world.ticket(x, z, plugin, false);
    }
}
