package co.callavan.xrewind.log;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Who a change is credited to. A player is named by their id, so the log still follows
 * them after they change their name; anything that isn't a player has no id and is told
 * apart by a {@code #name}.
 */
public record Actor(UUID uuid, String name) {
    public static Actor of(Player player) {
        return new Actor(player.getUniqueId(), player.getName());
    }

    /**
     * The uuid stays null, which the log reads as a source rather than a player. The name is
     * stored with a "#" in front.
     */
    public static Actor source(String name) {
        return new Actor(null, "#" + name);
    }
}
