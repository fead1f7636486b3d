// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.generator;

/** What is known of a world without loading it. */
public interface WorldInfo {
    String getName();

    int getMinHeight();
}
