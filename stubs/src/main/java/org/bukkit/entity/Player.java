// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.entity;

import io.papermc.paper.math.Position;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;

/** An online player. */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    /** Shows this player alone a block that isn't there; the world is untouched. */
    void sendBlockChange(Location location, BlockData data);

    /** The same for many blocks of the player's world. */
    void sendMultiBlockChange(Map<? extends Position, BlockData> blockChanges);

    boolean teleport(Location location);
}
