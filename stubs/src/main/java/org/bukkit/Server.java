// Stand-in for Paper's API, written from this project's callers.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    World getWorld(String name);

    List<World> getWorlds();

    /** Parses e.g. "minecraft:oak_stairs[facing=north]"; IllegalArgumentException on an unknown name or property. */
    BlockData createBlockData(String data);

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    CommandMap getCommandMap();

    /** Runs a command line (no leading '/'); false, after telling the sender, when there is no such command. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    boolean isPrimaryThread();

    /** Throws UnsupportedOperationException on Folia. */
    BukkitScheduler getScheduler();

    AsyncScheduler getAsyncScheduler();

    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();
}
