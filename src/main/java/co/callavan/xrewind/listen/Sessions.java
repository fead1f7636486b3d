/*
 * Logs each player join and quit as a session entry with the player's world and block position at
 * that moment.
 */
package co.callavan.xrewind.listen;

import co.callavan.xrewind.core.ListenerModule;
import co.callavan.xrewind.log.Actions;
import co.callavan.xrewind.log.Actor;
import co.callavan.xrewind.log.Entry;
import co.callavan.xrewind.log.LogQueue;
import co.callavan.xrewind.storage.Clock;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public final class Sessions extends ListenerModule {

    private final LogQueue queue;

    public Sessions(Plugin plugin, LogQueue queue) {
        super(plugin);
        this.queue = queue;
    }

    /**
     * There is no ignoreCancelled here because join and quit events are not cancellable, so every
     * one is logged.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    void onJoin(PlayerJoinEvent event) {
        log(event.getPlayer(), Actions.JOIN);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    void onQuit(PlayerQuitEvent event) {
        log(event.getPlayer(), Actions.QUIT);
    }

    /**
     * getBlockX/Y/Z floor the exact location to block coordinates; kind is the byte action code
     * taken from Actions.
     */
    private void log(Player p, byte kind) {
        Location loc = p.getLocation();
        queue.add(new Entry.Session(Clock.now(), Actor.of(p), loc.getWorld().getName(),
                loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), kind));
    }
}
