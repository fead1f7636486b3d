package co.callavan.xrewind.core.text;

import co.callavan.xrewind.core.config.Codec;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * A colour and decoration style parsed from MiniMessage tags, such as {@code <gray>} or
 * {@code <#B48CFF><bold>}. Parsing checks that the tags leave the text untouched, apply one single
 * style (no gradient or rainbow), and carry no clicks, hovers or insertions, so a config value can
 * only tint text. It is saved as its {@link #tags()}.
 */
public final class TextStyle {

    /** The empty style — no tint at all. */
    public static final TextStyle NONE = new TextStyle("", Style.empty());

    /**
     * A Private Use Area character that these tags never produce themselves, so any text the tags
     * add or leave behind makes the plain-text check below fail.
     */
    private static final String MARK = "\uE000";

    public static final Codec<TextStyle> CODEC = new Codec<>() {
        @Override
        public TextStyle decode(Object value) {
            // Any config value is parsed from its toString() text, and encode writes the tags
            // back, so a value survives a save and reload.
            return TextStyle.parse(value.toString());
        }

        @Override
        public Object encode(TextStyle style) {
            return style.tags;
        }
    };

    private final String tags;
    private final Style style;

    private TextStyle(String tags, Style style) {
        this.tags = tags;
        this.style = style;
    }

    /** The style tags as written, e.g. {@code <bold><italic>}. */
    public String tags() {
        return tags;
    }

    public Style style() {
        return style;
    }

    /**
     * Parses {@code <tag><tag>…}, a bare space-separated tag list, or {@code ""} for no tint.
     *
     * @throws IllegalArgumentException if the value isn't a harmless style
     */
    public static TextStyle parse(String raw) {
        String input = raw.trim();
        if (input.isEmpty()) return NONE;

        // A bare list is joined into tags: "gray  bold" becomes "<gray><bold>".
        String markup = input.startsWith("<") ? input : "<" + String.join("><", input.split("\\s+")) + ">";
        // Two marker characters are styled by the markup; their styles are read back out below.
        Component parsed = MiniMessage.miniMessage().deserialize(markup + MARK + MARK);

        // Only tags that neither add nor drop text pass, so a tag left as literal text is refused
        // here.
        if (!PlainTextComponentSerializer.plainText().serialize(parsed).equals(MARK + MARK))
            throw new IllegalArgumentException("isn't a colour or style, such as <gray> or <#B48CFF><bold>");

        var styles = new ArrayList<Style>();
        collectMarkStyles(parsed, Style.empty(), styles);
        // One style repeated on both markers passes; a gradient gives each marker its own colour.
        if (styles.stream().distinct().count() > 1)
            throw new IllegalArgumentException("can't be a gradient or rainbow; put those in the prefix or a message instead");
        Style style = styles.isEmpty() ? Style.empty() : styles.getFirst();

        if (style.clickEvent() != null || style.hoverEvent() != null || style.insertion() != null)
            throw new IllegalArgumentException("can only be colours and decorations, not clicks or hovers");
        // The trimmed input is stored, not the expanded markup, so "gray" and "<gray>" are unequal
        // styles.
        return new TextStyle(input, style);
    }

    /** The style each marker character carries, so a gradient is caught rather than averaged. */
    private static void collectMarkStyles(Component component, Style inherited, List<Style> out) {
        // The component's own values win, and the parent only fills in what it leaves unset.
        Style effective = component.style().merge(inherited, Style.Merge.Strategy.IF_ABSENT_ON_TARGET);
        if (component instanceof TextComponent text)
            text.content().chars().filter(c -> c == MARK.charAt(0)).forEach(c -> out.add(effective));
        for (Component child : component.children()) collectMarkStyles(child, effective, out);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the tags text, never the parsed Style.
        return o instanceof TextStyle that && tags.equals(that.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags;
    }
}
