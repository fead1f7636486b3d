package co.callavan.xrewind.core.text;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.Modifying;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Results split into chat pages, with buttons to the previous and next page.
 *
 * <p>Nothing here sends to chat; it builds the lines a command then sends.
 */
public final class ChatPages {
    /** A footer template using the tags of {@link #footer}. */
    public static final String FOOTER = "<gray>Page <page> of <pages></gray><has_previous> <click:run_command:'<previous>'><hover:show_text:'<previous>'><highlight>\u00ab Previous</highlight></hover></click></has_previous><has_next> <click:run_command:'<next>'><hover:show_text:'<next>'><highlight>Next \u00bb</highlight></hover></click></has_next>";

    private ChatPages() {}

    /**
     * One page of items, its number, the page count and the count of all items.
     */
    public record Page<T>(List<T> items, int number, int pages, long total) {
        public boolean hasNext() {
            return number < pages;
        }

        public boolean hasPrevious() {
            return number > 1;
        }
    }

    /** The page count of {@code total} items, {@code pageSize} on a page; at least one. */
    public static int pages(long total, int pageSize) {
        // This is ceiling division, floored at one page. For example, 25 items at 10 a page give
        // (25 + 9) / 10 = 3, and 0 items give 1. Huge long totals are capped to fit an int.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1, (total + pageSize - 1) / pageSize));
    }

    /** Where page {@code page} of {@code pageSize} begins, as the {@code OFFSET} of a query.
     *  A page below one counts as the first. */
    public static long offset(int page, int pageSize) {
        // Multiplying in long keeps a large page number from overflowing int. Page 3 of size 10
        // gives offset 20.
        return (long) (Math.max(1, page) - 1) * pageSize;
    }

    /** Page {@code number} of {@code items}, {@code pageSize} on a page, clamped to the pages
     *  there are. */
    public static <T> Page<T> of(List<T> items, int number, int pageSize) {
        int pages = pages(items.size(), pageSize);
        // An out-of-range number is pulled in: page 7 of 3 becomes 3, and 0 or a negative becomes
        // 1. An empty list is one empty page.
        int clamped = Math.max(1, Math.min(number, pages));
        int from = (clamped - 1) * pageSize;
        int to = Math.min(items.size(), from + pageSize);
        // The copy keeps the page from changing with the source list.
        return new Page<>(List.copyOf(items.subList(from, to)), clamped, pages, items.size());
    }

    /** A page already cut from the whole results, {@code total} being the count of all of them.
     *  The number is kept as given. */
    public static <T> Page<T> of(List<T> items, long total, int number, int pageSize) {
        // The number isn't clamped here, so hasNext and hasPrevious compare it as given.
        return new Page<>(items, number, pages(total, pageSize), total);
    }

    /** The tags {@code <page>}, {@code <pages>}, {@code <next>} and {@code <previous>} (commands,
     *  with {@code {page}} in {@code commandTemplate} replaced by the page number), and
     *  {@code <has_next>} and {@code <has_previous>}, which hide their content where there is no
     *  page to go to. */
    public static TagResolver footer(Page<?> page, String commandTemplate) {
        return TagResolver.resolver(
                Placeholders.text("page", page.number()),
                Placeholders.text("pages", page.pages()),
                command("next", commandTemplate, Math.min(page.pages(), page.number() + 1)),
                command("previous", commandTemplate, Math.max(1, page.number() - 1)),
                TagResolver.resolver("has_next", page.hasNext() ? SHOWN : HIDDEN),
                TagResolver.resolver("has_previous", page.hasPrevious() ? SHOWN : HIDDEN));
    }

    /**
     * HIDDEN replaces the tag's whole content with nothing. SHOWN applies no style, leaving the
     * content as it is.
     */
    private static final Tag HIDDEN = (Modifying) (args, ctx) -> Component.empty();
    private static final Tag SHOWN = Tag.styling(b -> {});

    private static TagResolver command(String name, String template, int page) {
        return Placeholders.click(name, template.replace("{page}", Integer.toString(page)));
    }

    /** A line for each item of {@code page}, then {@code footer} when there is more than one page
     *  and the footer isn't empty. */
    public static <T> List<Component> lines(Page<T> page, Function<? super T, Component> line, Message footer, String commandTemplate) {
        List<Component> out = new ArrayList<>(page.items().size() + 1);
        for (T item : page.items()) {
            out.add(line.apply(item));
        }
        // A single page gets no footer, as it has nowhere to go.
        if (page.pages() > 1 && !footer.isEmpty()) {
            out.add(footer.chat(footer(page, commandTemplate)));
        }
        return out;
    }
}
