/*
 * Bukkit event reporting a rollback plan together with its RollbackResult and the sender, if there
 * is one. It is not cancellable, so listeners can only observe it. All three values are set once
 * at construction and read through getters.
 */
package co.callavan.xrewind.api.event;

import co.callavan.xrewind.api.Plan;
import co.callavan.xrewind.api.RollbackResult;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Event carrying a rollback plan, its result and its sender. */
public final class RollbackFinishedEvent extends Event {

    /**
     * One list for this event class; the static getHandlerList is what Bukkit looks up when
     * listeners register.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Plan plan;
    private final RollbackResult result;
    private final CommandSender sender;

    /**
     * Calls Event's default constructor, which makes the event synchronous and meant for the main
     * server thread.
     */
    public RollbackFinishedEvent(@NotNull Plan plan, @NotNull RollbackResult result,
                                 @Nullable CommandSender sender) {
        this.plan = plan;
        this.result = result;
        this.sender = sender;
    }

    public @NotNull Plan getPlan() { return plan; }

    public @NotNull RollbackResult getResult() { return result; }

    public @Nullable CommandSender getSender() { return sender; }

    @Override
    public @NotNull HandlerList getHandlers() { return HANDLERS; }

    public static @NotNull HandlerList getHandlerList() { return HANDLERS; }
}
