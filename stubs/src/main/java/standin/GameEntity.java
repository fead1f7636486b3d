// Stand-in for Paper's server, written from this project's callers.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;

/** A mob or thing that a verb brings in for one event. */
public class GameEntity implements Entity {
    private final EntityType type;
    private final UUID id = UUID.randomUUID();
    private final Location location;

    GameEntity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    /** The right kind of entity for the type: lit TNT, a living mob, or a plain thing. */
    static GameEntity spawn(EntityType type, Location location) {
        if (type == EntityType.TNT) return new Tnt(location);
        // Every living type becomes the same Mob class here, so a check such as instanceof Zombie,
        // which holds for Paper's zombie, fails on these.
        if (type.isAlive()) return new Mob(type, location);
        return new GameEntity(type, location);
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public EntityScheduler getScheduler() {
        return StandInServer.get().entityScheduler(this);
    }

    @Override
    public String toString() {
        return type.getKey().getKey() + "@" + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ();
    }

    /** A living mob; a kill sets its killer. */
    static final class Mob extends GameEntity implements LivingEntity {
        private volatile Player killer;

        Mob(EntityType type, Location location) {
            super(type, location);
        }

        @Override
        public Player getKiller() {
            return killer;
        }

        void killer(Player player) {
            killer = player;
        }
    }

    /** Lit TNT, and who lit it. */
    static final class Tnt extends GameEntity implements TNTPrimed {
        private volatile Entity source;

        Tnt(Location location) {
            super(EntityType.TNT, location);
        }

        @Override
        public Entity getSource() {
            return source;
        }

        @Override
        public void setSource(Entity source) {
            this.source = source;
        }
    }
}
