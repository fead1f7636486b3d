/*
 * Carries a message and its placeholder tags from a handler up to the command runner, which
 * catches it and sends it to the sender rather than logging it.
 */
package co.callavan.xrewind.core.command;

import co.callavan.xrewind.core.text.Message;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Thrown from a command's handler to stop it and tell the sender why. It is an answer, not an
 * error: the sender gets the message and nothing is logged.
 */
public final class CommandFailure extends RuntimeException {

    private final transient Message message;
    /**
     * Kept with the message, so the sender sees it with its placeholders filled in.
     */
    private final transient TagResolver[] tags;

    public CommandFailure(Message message, TagResolver... tags) {
        // No stack trace: it is thrown on ordinary mistakes, such as a word typed wrong, and
        // never printed.
        super(message.template(), null, false, false);
        this.message = message;
        this.tags = tags;
    }

    /** Sends the message, with its tags, to {@code audience}. */
    public void send(Audience audience) {
        message.send(audience, tags);
    }
}
