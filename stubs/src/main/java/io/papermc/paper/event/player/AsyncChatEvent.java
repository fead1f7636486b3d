// Stand-in for Paper's API, written from this project's callers.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player chats; fired off the main thread. */
public final class AsyncChatEvent extends AbstractChatEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, ChatRenderer renderer,
                          Component message, Component originalMessage, SignedMessage signedMessage) {
        super(async, player, viewers, renderer, message, originalMessage, signedMessage);
    }
}
