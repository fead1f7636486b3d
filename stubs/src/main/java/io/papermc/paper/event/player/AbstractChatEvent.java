// Stand-in for Paper's API, written from this project's callers.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** A chat message on its way to its viewers. */
public abstract class AbstractChatEvent extends PlayerEvent implements Cancellable {
    private final Set<Audience> viewers;
    private final Component originalMessage;
    private ChatRenderer renderer;
    private Component message;
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    /**
     * signedMessage is dropped here, while Paper's event keeps it and returns it from
     * signedMessage().
     */
    protected AbstractChatEvent(boolean async, Player player, Set<Audience> viewers, ChatRenderer renderer,
                                Component message, Component originalMessage, SignedMessage signedMessage) {
        super(player, async);
        this.viewers = viewers;
        this.renderer = renderer;
        this.message = message;
        this.originalMessage = originalMessage;
    }

    /** Who will see it; listeners may change the set. */
    public final Set<Audience> viewers() {
        return viewers;
    }

    public final ChatRenderer renderer() {
        return renderer;
    }

    public final Component message() {
        return message;
    }

    /** The message as the player sent it, before any listener changed it. */
    public final Component originalMessage() {
        return originalMessage;
    }
}
