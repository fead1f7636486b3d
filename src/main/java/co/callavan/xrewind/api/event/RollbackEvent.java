/*
 * Bukkit event fired with a rollback plan and the sender who asked for it, and listeners can
 * cancel it. The plan and sender are fixed at construction. Only the cancelled flag changes,
 * through setCancelled, and the code that fires the event can read isCancelled after dispatch to
 * decide whether to go on.
 */
package co.callavan.xrewind.api.event;

import co.callavan.xrewind.api.Plan;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Cancellable event carrying a rollback plan and its sender. */
public final class RollbackEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Plan plan;
    private final CommandSender sender;
    /**
     * Starts false; any listener may set it, and later listeners see the latest value.
     */
    private boolean cancelled;

    /**
     * Uses Event's no-argument constructor, so unlike LookupEvent this event is synchronous and
     * belongs on the main thread.
     */
    public RollbackEvent(@NotNull Plan plan, @Nullable CommandSender sender) {
        this.plan = plan;
        this.sender = sender;
    }

    public @NotNull Plan getPlan() { return plan; }

    public @Nullable CommandSender getSender() { return sender; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    @Override
    public @NotNull HandlerList getHandlers() { return HANDLERS; }

    public static @NotNull HandlerList getHandlerList() { return HANDLERS; }
}
