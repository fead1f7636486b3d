package co.callavan.xrewind.core.text;

import co.callavan.xrewind.core.config.Comment;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * One server's chat voice: the prefix every message starts with, the colour of unstyled message
 * text, and what the {@code <highlight>}, {@code <success>} and {@code <error>} tags resolve to.
 * A gradient, a rainbow, or any other MiniMessage styling goes in the prefix value.
 */
public record Theme(
        @Comment({
                "<prefix> starts the default messages. Make it your server's name, such as",
                """
                "<dark_gray>[<gradient:#B48CFF:#5EE08A>MyServer</gradient>]</dark_gray> ", or blank for none."""
        })
        String prefix,

        @Comment({
                "The colour of message text that has no tag of its own."
        })
        TextStyle base,

        @Comment({
                "<highlight>: names and values, such as a player or a speed."
        })
        TextStyle highlight,

        @Comment({"<success>: something turned on or done."})
        TextStyle success,

        @Comment({"<error>: something refused or turned off."})
        TextStyle error
) {

    public static final Theme DEFAULTS = new Theme(
            "<#B48CFF>»</#B48CFF> ",
            TextStyle.parse("<gray>"),
            TextStyle.parse("<#B48CFF>"),
            TextStyle.parse("<#5EE08A>"),
            TextStyle.parse("<#FF6B6B>")
    );

    // Builds the tag resolvers from the theme's current values.
    Compiled compile() {
        TagResolver palette = TagResolver.resolver(
                style("highlight", highlight),
                style("success", success),
                style("error", error)
        );
        // A blank prefix makes <prefix> resolve to nothing rather than being parsed.
        Component prefixComponent = prefix.isEmpty()
                ? Component.empty()
                : MiniMessage.miniMessage().deserialize(prefix, palette);
        TagResolver tags = TagResolver.resolver(palette, Placeholder.component("prefix", prefixComponent));
        // The base colour is not a tag; it is returned as a Style alongside the resolver.
        return new Compiled(tags, base.style());
    }

    private static TagResolver style(String name, TextStyle value) {
        // The tag merges the configured style onto its text; NONE adds nothing.
        return TagResolver.resolver(name, Tag.styling(builder -> builder.merge(value.style())));
    }

    /** The theme prepared for use: tags resolver and base style. */
    record Compiled(TagResolver tags, Style base) {
    }
}
