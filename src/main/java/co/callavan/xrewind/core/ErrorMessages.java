/*
 * Holds the five error texts that commands can send, each documented with @Comment, and supplies
 * their default MiniMessage wording in DEFAULTS.
 */
package co.callavan.xrewind.core;

import co.callavan.xrewind.core.config.Comment;
import co.callavan.xrewind.core.text.Message;

/**
 * usage takes a <usage> placeholder and playerNotFound takes a <player> placeholder; the other
 * three take none.
 */
public record ErrorMessages(@Comment("The console or a command block ran a command only players can use.") Message playerOnly,
        @Comment("The sender lacks the command's permission.") Message noPermission,
        @Comment("No online player has that name. <player> is the name typed.") Message playerNotFound,
        @Comment("The command was typed wrong. <usage> is how to type it.") Message usage,
        @Comment("The command hit an error. The console has the details.") Message failed) {

    /**
     * The arguments follow the component order: playerOnly, noPermission, playerNotFound, usage,
     * failed.
     */
    public static final ErrorMessages DEFAULTS = new ErrorMessages(
            Message.of("<prefix><error>Only players can use this command."),
            Message.of("<prefix><error>You don't have permission to do that."),
            Message.of("<prefix><error>No player named <highlight><player></highlight> is online."),
            Message.of("<prefix><error>Usage:</error> <usage>"),
            Message.of("<prefix><error>Something went wrong. The console has the details."));
}
