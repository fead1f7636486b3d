/*
 * Immutable Bukkit event describing one lookup request: who asked, the query, and the page wanted.
 * Listeners register through the shared static handler list, which both getHandlers and
 * getHandlerList return, as Bukkit requires of every event class.
 */
package co.callavan.xrewind.api.event;

import co.callavan.xrewind.api.Query;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Asynchronous event carrying a lookup's sender, query and page. */
public final class LookupEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final CommandSender sender;
    private final Query query;
    private final int page;

    /**
     * The sender may be null, so listeners must check it before use.
     */
    public LookupEvent(@Nullable CommandSender sender, @NotNull Query query, int page) {
        // Passing true marks the event asynchronous, so it has to be fired off the main server
        // thread; Bukkit refuses it there.
        super(true);
        this.sender = sender;
        this.query = query;
        this.page = page;
    }

    public @Nullable CommandSender getSender() { return sender; }

    public @NotNull Query getQuery() { return query; }

    public int getPage() { return page; }

    @Override
    public @NotNull HandlerList getHandlers() { return HANDLERS; }

    public static @NotNull HandlerList getHandlerList() { return HANDLERS; }
}
