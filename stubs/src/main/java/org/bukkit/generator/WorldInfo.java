// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.generator;

import java.util.UUID;

/** What is known of a world without loading it. */
public interface WorldInfo {
    String getName();

    UUID getUID();

    int getMinHeight();
}
