// Stand-in for Paper's API, written from this project's callers.
package org.bukkit;

import org.bukkit.plugin.Plugin;

/** A 16 by 16 column of a world. */
public interface Chunk {
    /** Keeps the chunk loaded for the plugin; false when it already held a ticket. */
    boolean addPluginChunkTicket(Plugin plugin);

    boolean removePluginChunkTicket(Plugin plugin);
}
