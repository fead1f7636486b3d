// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

/** Anything in a world that isn't a block. */
public interface Entity {
    EntityType getType();

    UUID getUniqueId();

    /** A copy of where it is. */
    Location getLocation();

    World getWorld();

    /** Runs tasks where this entity is, following it; a task is retired when it is removed. */
    EntityScheduler getScheduler();
}
