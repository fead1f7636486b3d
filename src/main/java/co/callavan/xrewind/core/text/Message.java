package co.callavan.xrewind.core.text;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * A MiniMessage template, rendered with the current theme's tags. A blank template is the shared
 * {@link #empty() empty} message, which renders nothing.
 */
public final class Message {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    /** The message of a blank template, the only one {@link #isEmpty} is true for. */
    private static final Message EMPTY = new Message("");

    /** The theme every message renders with. */
    private static volatile Theme.Compiled theme = Theme.DEFAULTS.compile();

    private final String template;

    /** The component rendered with no extra tags, and the theme it was rendered with. */
    private volatile Parsed parsed;

    private Message(String template) {
        this.template = template;
    }

    /** The message of {@code template}; a blank one gives {@link #empty()}. */
    public static Message of(String template) {
        return template.isBlank() ? EMPTY : new Message(template);
    }

    public static Message empty() {
        return EMPTY;
    }

    /** Sets the theme every message renders with from now on. */
    public static void theme(Theme theme) {
        Message.theme = theme.compile();
    }

    /** The template as written. */
    public String template() {
        return template;
    }

    /** Whether this is the empty message, which renders nothing. */
    public boolean isEmpty() {
        return this == EMPTY;
    }

    /**
     * Renders to a component with {@code tags} resolved. With no tags, the template is parsed once
     * per theme and the component reused.
     */
    public Component render(TagResolver... tags) {
        if (isEmpty()) {
            return Component.empty();
        }

        // The theme is read once, so the whole call uses one theme even if theme() runs meanwhile.
        Theme.Compiled theme = Message.theme;

        // Renders with tags are never cached, as the tags differ per call.
        if (tags.length > 0) {
            return MINI_MESSAGE.deserialize(template, TagResolver.resolver(theme.tags(),
                    TagResolver.resolver(tags)));
        }

        Parsed parsed = this.parsed;
        // Comparing identity is enough: theme() always compiles a new object, so any change makes
        // the cache stale.
        if (parsed == null || parsed.theme != theme) {
            parsed = new Parsed(theme, MINI_MESSAGE.deserialize(template, theme.tags()));
            this.parsed = parsed;
        }

        return parsed.component;
    }

    /** Sends {@link #chat} to {@code audience}, unless this is empty. */
    public void send(Audience audience, TagResolver... tags) {
        if (isEmpty()) {
            return;
        }

        audience.sendMessage(chat(tags));
    }

    /** Renders with the theme's base style put underneath. */
    public Component chat(TagResolver... tags) {
        Component component = render(tags);
        Theme.Compiled theme = Message.theme;

        // The base style goes on a parent, so the message's own styles override it and unstyled
        // parts inherit it.
        return theme.base().isEmpty() ? component : Component.text()
                .style(theme.base())
                .append(component)
                .build();
    }

    private record Parsed(Theme.Compiled theme, Component component) {
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Message that && this.template.equals(that.template);
    }

    @Override
    public int hashCode() {
        return template.hashCode();
    }

    @Override
    public String toString() {
        return template;
    }
}
