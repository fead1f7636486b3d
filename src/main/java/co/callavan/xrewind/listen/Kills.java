/*
 * Logs a kill row each time a living entity dies with a player set as its killer. The row goes to
 * the shared log queue rather than being written here. It carries the time, the killer as actor,
 * the world and block position where the victim died, and the victim's type key.
 */
package co.callavan.xrewind.listen;

import co.callavan.xrewind.core.ListenerModule;
import co.callavan.xrewind.log.Actor;
import co.callavan.xrewind.log.Entry;
import co.callavan.xrewind.log.LogQueue;
import co.callavan.xrewind.storage.Clock;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.Plugin;

/** Mobs and players killed by a player. */
public final class Kills extends ListenerModule {

    private final LogQueue queue;

    public Kills(Plugin plugin, LogQueue queue) {
        super(plugin);
        this.queue = queue;
    }

    /** At monitor, so a death another plugin cancelled isn't logged. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // getKiller gives the player credited with the kill, or null when there is none.
        Player killer = entity.getKiller();
        // Deaths with no player behind them, such as falls or mobs fighting, aren't logged.
        if (killer == null) return;
        // The row sits at the victim's position, not the killer's.
        Location loc = entity.getLocation();
        // The key, such as minecraft:zombie, is the form the CoreProtect import writes too, so
        // both kinds of row look up alike.
        queue.add(new Entry.Kill(Clock.now(), Actor.of(killer), loc.getWorld().getName(),
                loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), entity.getType().getKey().toString()));
    }
}
