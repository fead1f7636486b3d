/*
 * Query holds the filters for a lookup or plan: included and excluded users, a time window, an
 * area, actions, included and excluded materials, and a result limit. It can only be made through
 * Builder, whose setters check each value and lowercase user names. build() copies the builder's
 * collections into unmodifiable ones, so later builder calls don't change a Query already built.
 * The three area setters overwrite one another, so the last one called wins. toString writes the
 * filters back in their prefixed form.
 */
package co.callavan.xrewind.api;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What to look for.
 *
 * <p>{@link #toString()} writes it with the {@code u:}, {@code t:}, {@code r:}, {@code a:}, {@code i:} and
 * {@code e:} prefixes.</p>
 */
public final class Query {

    /**
     * Upper bound checked by Builder.limit; the builder starts at 100.
     */
    private static final int MAX_LIMIT = 10_000;

    private final List<String> users;
    private final List<String> excludedUsers;
    private final Duration time;
    private final Area area;
    private final String world;
    /**
     * x, y, z and radius only mean something when area is RADIUS; world() and global() reset them
     * to zero.
     */
    private final int x;
    private final int y;
    private final int z;
    private final int radius;
    private final Set<Action> actions;
    private final Set<Material> blocks;
    private final Set<Material> excludedBlocks;
    private final int limit;

    private Query(Builder builder) {
        this.users = List.copyOf(builder.users);
        this.excludedUsers = List.copyOf(builder.excludedUsers);
        this.time = builder.time;
        this.area = builder.area;
        this.world = builder.world;
        this.x = builder.x;
        this.y = builder.y;
        this.z = builder.z;
        this.radius = builder.radius;
        // An empty action set stays empty here, and toString then leaves out the a: part.
        this.actions = Collections.unmodifiableSet(EnumSet.copyOf(builder.actions.isEmpty()
                                                                  ? EnumSet.noneOf(Action.class)
                                                                  : builder.actions));
        // LinkedHashSet keeps the order materials were added, which is the order toString prints
        // them in, and drops duplicates.
        this.blocks = Collections.unmodifiableSet(new LinkedHashSet<>(builder.blocks));
        this.excludedBlocks = Collections.unmodifiableSet(new LinkedHashSet<>(builder.excludedBlocks));
        this.limit = builder.limit;
    }

    public static @NotNull Builder builder() {
        return new Builder();
    }

    // Getters

    public @NotNull List<String> users() {
        return this.users;
    }

    public @NotNull List<String> excludedUsers() {
        return this.excludedUsers;
    }

    /**
     * Empty when the builder never set a time.
     */
    public @NotNull Optional<Duration> time() {
        return Optional.ofNullable(this.time);
    }

    public @NotNull Area area() {
        return this.area;
    }

    /**
     * Null only for GLOBAL. Both the builder's default and global() leave it null, and the other
     * area setters require a world.
     */
    public @Nullable String world() {
        return this.world;
    }

    public int centerX() {
        return this.x;
    }

    public int centerY() {
        return this.y;
    }

    public int centerZ() {
        return this.z;
    }

    public int radius() {
        return this.radius;
    }

    public @NotNull Set<Action> actions() {
        return this.actions;
    }

    public @NotNull Set<Material> blocks() {
        return this.blocks;
    }

    public @NotNull Set<Material> excludedBlocks() {
        return this.excludedBlocks;
    }

    public int limit() {
        return this.limit;
    }

    /** A readable summary of the query. */
    @Override
    public @NotNull String toString() {
        List<String> parts = new ArrayList<>();
        if (!this.users.isEmpty())
            parts.add("u:" + String.join(",", this.users));
        // toSeconds truncates, so 90 minutes prints as t:5400s. The builder rejects anything under
        // a second, so the smallest output is t:1s.
        if (this.time != null)
            parts.add("t:" + this.time.toSeconds() + "s");
        switch (this.area) {
            // A 10-block radius around 0 64 0 in a world named world prints as r:10 (world 0 64
            // 0).
            case RADIUS -> parts.add("r:" + this.radius + " (" + this.world + " " + this.x + " " + this.y + " " + this.z + ")");
            case WORLD -> parts.add("r:#world w:" + this.world);
            case GLOBAL -> parts.add("r:#global");
            // Area has just these three constants, so this branch only runs if another is added
            // without a case here.
            default -> throw new IllegalStateException();
        }
        if (!this.actions.isEmpty())
            parts.add("a:" + String.join(",", this.actions.stream().map(action -> action.name().toLowerCase(Locale.ROOT)).toList()));
        if (!this.blocks.isEmpty())
            parts.add("i:" + String.join(",", this.blocks.stream().map(material -> material.getKey().getKey()).toList()));
        // Excluded users and excluded materials share one e: part, users first. Materials print as
        // their key without namespace, for example e:griefer,tnt.
        List<String> excluded = new ArrayList<>(this.excludedUsers);
        this.excludedBlocks.forEach(material -> excluded.add(material.getKey().getKey()));
        if (!excluded.isEmpty())
            parts.add("e:" + String.join(",", excluded));
        return String.join(" ", parts);
    }

    // Nested types

    public static final class Builder {

        private final List<String> users = new ArrayList<>();
        private final List<String> excludedUsers = new ArrayList<>();
        private Duration time;
        /**
         * With no area setter called, a query covers every world.
         */
        private Area area = Area.GLOBAL;
        private String world;
        private int x;
        private int y;
        private int z;
        private int radius;
        private final Set<Action> actions = EnumSet.noneOf(Action.class);
        private final Set<Material> blocks = new LinkedHashSet<>();
        private final Set<Material> excludedBlocks = new LinkedHashSet<>();
        private int limit = 100;

        private Builder() {
        }

        public @NotNull Builder users(@NotNull String... users) {
            for (String user : users) {
                // Lowercasing with Locale.ROOT keeps the result independent of the server's
                // default locale. It is a list, so repeated names are kept twice.
                this.users.add(user.toLowerCase(Locale.ROOT));
            }
            return this;
        }

        public @NotNull Builder excludeUsers(@NotNull String... users) {
            for (String user : users) {
                this.excludedUsers.add(user.toLowerCase(Locale.ROOT));
            }
            return this;
        }

        public @NotNull Builder time(@NotNull Duration duration) {
            // Because toSeconds truncates, 999 milliseconds is rejected while 1.5 seconds passes.
            if (duration.toSeconds() < 1)
                throw new IllegalArgumentException("A query's time is at least a second");
            this.time = duration;
            return this;
        }

        public @NotNull Builder radius(@NotNull Location centre, int blocks) {
            // Uses the floored block coordinates of the location. It throws NullPointerException
            // if the location has no world.
            return radius(Objects.requireNonNull(centre.getWorld(), "the centre must be in a world").getName(),
                          centre.getBlockX(), centre.getBlockY(), centre.getBlockZ(), blocks);
        }

        public @NotNull Builder radius(@NotNull String world, int x, int y, int z, int blocks) {
            // Zero is accepted; only negative radii are rejected.
            if (blocks < 0)
                throw new IllegalArgumentException("A radius can't be negative");
            this.area = Area.RADIUS;
            this.world = Objects.requireNonNull(world, "world");
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = blocks;
            return this;
        }

        /**
         * Clearing the centre and radius keeps stale radius values from showing up once the area
         * is WORLD.
         */
        public @NotNull Builder world(@NotNull String world) {
            this.area = Area.WORLD;
            this.world = Objects.requireNonNull(world, "world");
            this.x = 0;
            this.y = 0;
            this.z = 0;
            this.radius = 0;
            return this;
        }

        public @NotNull Builder global() {
            this.area = Area.GLOBAL;
            this.world = null;
            this.x = 0;
            this.y = 0;
            this.z = 0;
            this.radius = 0;
            return this;
        }

        public @NotNull Builder actions(@NotNull Action... actions) {
            // Calls add to the set, so repeated actions collapse into one entry.
            Collections.addAll(this.actions, actions);
            return this;
        }

        public @NotNull Builder blocks(@NotNull Material... blocks) {
            for (Material block : blocks) {
                this.blocks.add(block(block));
            }
            return this;
        }

        public @NotNull Builder excludeBlocks(@NotNull Material... blocks) {
            for (Material block : blocks) {
                this.excludedBlocks.add(block(block));
            }
            return this;
        }

        /** How many results to return at most. */
        public @NotNull Builder limit(int limit) {
            // The accepted range is 1 to 10000 inclusive; anything else throws and leaves the
            // previous limit unchanged.
            if (limit < 1 || limit > MAX_LIMIT)
                throw new IllegalArgumentException("A lookup's limit is from 1 to " + MAX_LIMIT);
            this.limit = limit;
            return this;
        }

        public @NotNull Query build() {
            return new Query(this);
        }

        private static Material block(Material material) {
            // A material passes if it is a block or an item; one that is neither throws and is not
            // added.
            if (!material.isBlock() && !material.isItem())
                throw new IllegalArgumentException(material + " isn't a block or an item");
            return material;
        }

    }

    /** What part of the world the query looks at. */
    public enum Area {

        RADIUS,

        WORLD,

        GLOBAL

    }

}
