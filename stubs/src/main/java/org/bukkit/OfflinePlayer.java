// Stand-in for Paper's API, written from this project's callers.
package org.bukkit;

import java.util.UUID;

/** A player who may or may not be online. */
public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
