// Stand-in for Paper's API, written from this project's callers.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

/** Turns a chat message into what one viewer sees. */
@FunctionalInterface
public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /** {@code <name> message} */
    static ChatRenderer defaultRenderer() {
        return (source, name, message, viewer) ->
                Component.text("<").append(name).append(Component.text("> ")).append(message);
    }
}
