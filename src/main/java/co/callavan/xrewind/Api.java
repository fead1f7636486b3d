package co.callavan.xrewind;

import co.callavan.xrewind.api.Actor;
import co.callavan.xrewind.api.Plan;
import co.callavan.xrewind.api.Query;
import co.callavan.xrewind.api.RollbackResult;
import co.callavan.xrewind.api.WriterHold;
import co.callavan.xrewind.api.XRewindApi;
import co.callavan.xrewind.api.event.LookupEvent;
import co.callavan.xrewind.core.db.Database;
import co.callavan.xrewind.log.Actions;
import co.callavan.xrewind.log.Entry;
import co.callavan.xrewind.log.WriteGate;
import co.callavan.xrewind.query.ApiTypes;
import co.callavan.xrewind.query.Lookup;
import co.callavan.xrewind.rollback.ApiPlan;
import co.callavan.xrewind.rollback.Rollbacks;
import co.callavan.xrewind.storage.Clock;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.ServicePriority;

// The implementation behind the XRewindApi service: registered and unregistered through the
// module lifecycle. Writes hand rows to the queue the listeners already use; reads run the
// query and rollback engines and fire the same LookupEvent.
//
// Thread model: logging only enqueues. Reads complete their future from an async task.
final class Api implements XRewindApi, co.callavan.xrewind.core.Module {

    // A pause nobody releases must not stall flushing forever: past this, the hold releases itself.
    private static final long MAX_HOLD_NANOS = TimeUnit.SECONDS.toNanos(60);

    private final XRewind app;
    /**
     * One shared air value stands for the empty side of placements and removals.
     */
    private final BlockData air = Material.AIR.createBlockData();

    Api(XRewind app) {
        this.app = app;
    }

    @Override
    public void enable() {
        app.getServer().getServicesManager().register(XRewindApi.class, this, app, ServicePriority.Normal);
    }

    @Override
    public void disable() {
        app.getServer().getServicesManager().unregister(XRewindApi.class, this);
    }

    @Override
    public void logPlacement(Actor actor, Location location, BlockData placed) {
        // The entry keeps its own clone, so later edits to the caller's BlockData don't alter the
        // queued row.
        block(actor, location, Actions.PLACE, air, placed.clone());
    }

    @Override
    public void logRemoval(Actor actor, Location location, BlockData removed) {
        block(actor, location, Actions.BREAK, removed.clone(), air);
    }

    @Override
    public void logChange(Actor actor, Location location, BlockData oldData, BlockData newData) {
        // A change to air counts as a removal (0), anything else as a placement (1).
        byte action = newData.getMaterial().isAir() ? Actions.BREAK : Actions.PLACE;
        // Both sides are cloned for the same reason as in logPlacement.
        block(actor, location, action, oldData.clone(), newData.clone());
    }

    private void block(Actor actor, Location location, byte action, BlockData before, BlockData after) {
        // The timestamp is taken at enqueue time, not when the writer persists the row.
        app.queue().add(new Entry.BlockChange(
                Clock.now(), actor(actor), world(location),
                location.getBlockX(), location.getBlockY(), location.getBlockZ(), action, before, after));
    }

    @Override
    public void logContainerChange(Actor actor, Location location, ItemStack item, int delta) {
        // A zero delta is rejected because it would record nothing.
        if (delta == 0) {
            throw new IllegalArgumentException("Log a container change of at least one item");
        }
        // Positive deltas are items added (1), negative ones items removed (0).
        app.queue().add(new Entry.ContainerChange(
                Clock.now(), actor(actor), world(location),
                location.getBlockX(), location.getBlockY(), location.getBlockZ(),
                delta > 0 ? Actions.ADD : Actions.REMOVE, item.asOne(), Math.abs(delta)));
    }

    private static co.callavan.xrewind.log.Actor actor(Actor actor) {
        return new co.callavan.xrewind.log.Actor(actor.uuid(), actor.name());
    }

    /**
     * The arguments to the entry are evaluated before add(), so a location without a world throws
     * here and nothing is queued.
     */
    private static String world(Location location) {
        World world = location.getWorld();
        if (world == null) {
            throw new IllegalArgumentException("The location must be in a world");
        }
        return world.getName();
    }

    @Override
    public CompletableFuture<List<co.callavan.xrewind.api.Entry>> lookup(Query query) {
        Objects.requireNonNull(query, "query");
        Database database = app.storage().database();
        if (database == null) {
            return notReady();
        }
        // These conversions run on the caller's thread, so a bad query throws to the caller
        // instead of failing the future.
        var lookup = ApiTypes.query(query);
        var center = ApiTypes.center(query);
        var future = new CompletableFuture<List<co.callavan.xrewind.api.Entry>>();
        async(future, () -> {
            try {
                // The same announcement an in-plugin lookup makes; the event is only built when
                // someone listens.
                if (LookupEvent.getHandlerList().getRegisteredListeners().length > 0) {
                    new LookupEvent(null, ApiTypes.api(lookup, center, query.limit()), 1).callEvent();
                }
                // Give pending writes up to a second to persist, so the lookup sees recent actions.
                app.writer().flush(1000);
                // The flush result is not checked; if the second runs out, the lookup proceeds
                // with whatever has been persisted.
                future.complete(Lookup.newest(database, lookup, center, query.limit())
                        .stream().map(ApiTypes::entry).toList());
            } catch (SQLException | RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    private static <T> CompletableFuture<T> notReady() {
        return CompletableFuture.failedFuture(new IllegalStateException("xRewind's database isn't ready yet"));
    }

    // Runs the body on an async task; if the scheduler refuses it (the plugin is stopping), the
    // future fails clearly instead of the caller getting an uncaught exception.
    private void async(CompletableFuture<?> future, Runnable body) {
        try {
            app.tasks().async(body);
        } catch (RuntimeException e) {
            future.completeExceptionally(new IllegalStateException("xRewind is stopping", e));
        }
    }

    @Override
    public CompletableFuture<Plan> planRollback(Query query) {
        return plan(query, false);
    }

    @Override
    public CompletableFuture<Plan> planRestore(Query query) {
        return plan(query, true);
    }

    private CompletableFuture<Plan> plan(Query query, boolean restore) {
        // Time is required: without a lower bound a rollback would reach back to the start of the
        // log, which /xr rollback refuses too.
        if (Objects.requireNonNull(query, "query").time().isEmpty()) {
            throw new IllegalArgumentException(
                "A rollback or restore needs a time, as /xr rollback does: Query.builder().time(...)");
        }
        Rollbacks engine = app.rollbacks();
        if (engine == null) {
            return notStarted();
        }
        return engine.plan(ApiTypes.query(query), ApiTypes.center(query), restore).thenApply(ApiPlan::fresh);
    }

    @Override
    public CompletableFuture<RollbackResult> apply(Plan plan) {
        // Only plans built by ApiPlan::fresh carry the state apply needs.
        if (!(Objects.requireNonNull(plan, "plan") instanceof ApiPlan apiPlan)) {
            throw new IllegalArgumentException("Only plans from xRewind's API can be applied");
        }
        Rollbacks engine = app.rollbacks();
        if (engine == null) {
            return notStarted();
        }
        // A plan can be applied only once.
        if (!apiPlan.claim()) {
            throw new IllegalStateException("This plan was applied already. Plan again, or apply the result's undo plan.");
        }
        return engine.apply(apiPlan);
    }

    private static <T> CompletableFuture<T> notStarted() {
        return CompletableFuture.failedFuture(
            new IllegalStateException("xRewind didn't finish starting; the console says why"));
    }

    @Override
    public CompletableFuture<Boolean> flush() {
        var future = new CompletableFuture<Boolean>();
        // Flushing waits on the writer, so it runs on an async task with a ten-second limit.
        async(future, () -> future.complete(app.writer().flush(10000)));
        return future;
    }

    @Override
    public CompletableFuture<WriterHold> pause() {
        // The hold is taken at once. ready() completes once the writer has actually paused.
        WriteGate.Hold hold = app.writer().gate().hold(MAX_HOLD_NANOS);
        var token = new Token(hold);
        // The caller's continuations run on an async task, not on whichever thread completed
        // ready().
        CompletableFuture<WriterHold> future = hold.ready().thenApplyAsync(ready -> token, this::onBackground);
        // A failed or cancelled pause releases its hold at once instead of waiting for the backstop.
        future.whenComplete((held, failure) -> {
            if (failure != null) {
                hold.release();
            }
        });
        return future;
    }

    // Runs the wake-up on an async task; with the scheduler gone (late in shutdown) the caller
    // runs it.
    private void onBackground(Runnable task) {
        try {
            app.tasks().async(task);
        } catch (RuntimeException e) {
            // With no scheduler, the wake-up runs inline so the pause future still completes.
            task.run();
        }
    }

    /**
     * close() is the same as release(), so the hold can be used in try-with-resources.
     */
    private record Token(WriteGate.Hold hold) implements WriterHold {
        @Override public void release() { hold.release(); }
        @Override public boolean isHeld() { return hold.held(); }
        @Override public void close() { hold.release(); }
    }
}
