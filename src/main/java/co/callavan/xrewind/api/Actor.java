package co.callavan.xrewind.api;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Who did something. A player has a UUID and their current name; a source is a name with {@code #} in front, for
 * the things that aren't players.
 *
 * <p>The {@code #} is part of the name. You name the source {@code "treegrowth"}, you read it back as
 * {@code "#treegrowth"}, and a player called exactly that can never clash with it.</p>
 */
public record Actor(@Nullable UUID uuid, @NotNull String name) {

    public Actor {
        Objects.requireNonNull(name, "name");

        // isBlank also refuses whitespace-only names. The 64 counts the whole name, so a source's
        // leading # uses one of them.
        if (name.isBlank() || name.length() > 64) {
            throw new IllegalArgumentException("An actor's name is 1 to 64 characters");
        }

        // The two must agree: a uuid means no leading #, and no uuid means one.
        if ((uuid == null) != name.startsWith("#")) {
            // A name without a uuid is the non-player case, and that case is the one that asked for the hash.
            throw new IllegalArgumentException(uuid == null
                                               ? "A source's name starts with #, such as #xplots"
                                               : "A player's name doesn't start with #");
        }
    }

    public static @NotNull Actor player(@NotNull OfflinePlayer offlinePlayer) {
        String name = offlinePlayer.getName();

        if (name == null) {
            // Offline and has never joined. There is no sensible name to record.
            throw new IllegalArgumentException("That player has never joined, so has no name");
        }

        // A player whose name starts with # is refused by the constructor.
        return new Actor(offlinePlayer.getUniqueId(), name);
    }

    /**
     * @param name The source's name, with or without the {@code #}.
     */
    public static @NotNull Actor source(@NotNull String name) {
        // Adds the # only when missing, so "xplots" and "#xplots" make equal actors. A
        // 64-character name without # becomes 65 and is refused.
        return new Actor(null, name.startsWith("#") ? name : "#" + name);
    }

    public boolean isPlayer() {
        return this.uuid != null;
    }

}
