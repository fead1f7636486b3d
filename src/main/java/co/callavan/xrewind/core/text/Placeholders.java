package co.callavan.xrewind.core.text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Small helpers to build {@link TagResolver}s for {@link Message}s.
 */
public final class Placeholders {
    private Placeholders() {}

    /**
     * A placeholder {@code name} whose {@code value} is inserted as plain text, with no markup
     * parsed in it.
     */
    public static TagResolver text(String name, Object value) {
        // Unparsed, so a value such as a player's name containing '<' shows literally instead of
        // as markup.
        return Placeholder.unparsed(name, String.valueOf(value));
    }

    /**
     * A placeholder {@code name} for an already rendered component.
     */
    public static TagResolver component(String name, Component value) {
        return Placeholder.component(name, value);
    }

    /**
     * A placeholder for a value used inside another tag's argument, such as a click command. The
     * value is inserted before parsing, with its tags escaped.
     */
    public static TagResolver click(String name, String command) {
        // A pre-process tag is put into the template text before parsing, so it can sit inside
        // another tag's argument, such as a click command. Escaping keeps tags in the command from
        // becoming markup.
        return TagResolver.resolver(name, Tag.preProcessParsed(MiniMessage.miniMessage().escapeTags(command)));
    }
}
