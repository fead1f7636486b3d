package co.callavan.xrewind.rollback;

import static co.callavan.xrewind.core.text.Placeholders.text;

import co.callavan.xrewind.XRewind;
import co.callavan.xrewind.api.RollbackResult;
import co.callavan.xrewind.api.event.RollbackEvent;
import co.callavan.xrewind.api.event.RollbackFinishedEvent;
import co.callavan.xrewind.config.XRConfig;
import co.callavan.xrewind.core.db.Database;
import co.callavan.xrewind.log.Entry;
import co.callavan.xrewind.query.Lookup;
import co.callavan.xrewind.query.Lookups;
import co.callavan.xrewind.query.Query;

import io.papermc.paper.math.Position;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.sql.SQLException;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Runs rollbacks, restores and undos: looks up the logged changes, plans them, and either applies
 * them in tick-budgeted batches or previews them to the caller first.
 */
public final class Rollbacks {

  /** Lets a sender roll back past the configured maximum radius, or a whole world. */
  public static final String GLOBAL_PERMISSION = "xrewind.rollback.global";

  private final XRewind plugin;
  private final AtomicBoolean running = new AtomicBoolean();
  private final Map<UUID, Plan> previews = new ConcurrentHashMap<>();
  // Senders can vanish (a player logging out), so undo state must not keep them alive.
  private final Map<CommandSender, Plan> undos = Collections.synchronizedMap(new WeakHashMap<>());
  private final Set<CompletableFuture<RollbackResult>> pending = ConcurrentHashMap.newKeySet();

  public Rollbacks(XRewind plugin) {
    this.plugin = plugin;
  }

  private XRConfig.RollbackMessages messages() {
    return plugin.config().messages().rollback();
  }

  /** Runs a prepared, validated query. */
  public void run(CommandSender sender, Query query, boolean restore) {
    var settings = plugin.config().rollback();
    var messages = messages();

    // A rollback always needs a time limit.
    if (query.seconds() == 0) {
      messages.needTime().send(sender);
      return;
    }
    Lookup.Center center = Lookups.centerOf(sender);
    int radius = query.radius();
    // Without a center, only r:#global or r:#world with a world can run. A concrete radius, the
    // default (UNSET) and WORLD with no world all need the sender's position.
    if (center == null && (radius >= 0 || radius == Query.UNSET || radius == Query.WORLD && query.world() == null)) {
      plugin
          .config()
          .messages()
          .lookup()
          .invalid()
          .send(sender, text("reason", "From the console, use r:#world with w:<world>, or r:#global."));
      return;
    }
    // The default radius is filled in before the permission check, so a default above maxRadius
    // still needs GLOBAL_PERMISSION.
    if (radius == Query.UNSET) {
      radius = settings.defaultRadius();
      query = withRadius(query, radius);
    }
    // Whole-world and global rollbacks, and radiuses past the maximum, need their own permission.
    if ((radius < 0 || radius > settings.maxRadius()) && !sender.hasPermission(GLOBAL_PERMISSION)) {
      messages.tooFar().send(sender, text("max", settings.maxRadius()));
      return;
    }

    Player player = Lookups.playerOf(sender);
    // Previews are client-side block changes, so only a player can see one.
    if (query.preview() && player == null) {
      plugin.config().errorMessages().playerOnly().send(sender);
      return;
    }
    final Database database = plugin.storage().database();
    // The database is null until storage is ready.
    if (database == null) {
      plugin.config().messages().lookup().notReady().send(sender);
      return;
    }
    // A preview doesn't change the world, so it isn't mutually exclusive. An apply is.
    if (!query.preview() && !running.compareAndSet(false, true)) {
      messages.busy().send(sender);
      return;
    }

    // query is reassigned above, so the lambda needs an effectively final copy.
    Query finalQuery = query;
    plugin
        .tasks()
        .async(
            () -> {
              try {
                Plan plan = plan(database, finalQuery, center, restore);
                if (plan.changes().isEmpty()) {
                  reply(sender, () -> messages.nothing().send(sender));
                  release(finalQuery);
                } else if (finalQuery.preview()) {
                  preview(player, plan);
                } else {
                  // The RollbackEvent fires on the global thread.
                  plugin
                      .tasks()
                      .global(
                          () -> {
                            if (allowed(plan, sender)) {
                              execute(sender, plan, finalQuery.silent(), null);
                            }
                          });
                }
              } catch (SQLException | RuntimeException e) {
                plugin
                    .getLogger()
                    .log(Level.WARNING, "A rollback for " + sender.getName() + " failed", e);
                reply(sender, () -> plugin.config().errorMessages().failed().send(sender));
                release(finalQuery);
              }
            });
  }

  /** Flushes pending log writes, then looks up the matching rows and plans the changes. */
  private Plan plan(Database database, Query query, Lookup.Center center, boolean restore)
      throws SQLException {
    // Pending writes are flushed first, so changes logged moments before the lookup are included
    // in it.
    plugin.writer().flush(2000L);
    return Planner.plan(
        query.wantsBlocks() ? Lookup.allBlocks(database, query, center, restore) : List.of(),
        query.wantsContainers() ? Lookup.allContainers(database, query, center, restore) : List.of(),
        restore);
  }

  /** Fires a {@link RollbackEvent} and reports whether the rollback may proceed. */
  private boolean allowed(Plan plan, CommandSender sender) {
    // The event is only built when someone listens. A cancel clears running here, so callers must
    // have claimed it first.
    if (RollbackEvent.getHandlerList().getRegisteredListeners().length != 0
        && !new RollbackEvent(ApiPlan.spent(plan), sender).callEvent()) {
      running.set(false);
      if (sender != null) {
        reply(sender, () -> messages().stopped().send(sender));
      }
      return false;
    }
    return true;
  }

  /**
   * Plans a rollback asynchronously without applying it; nothing touches a world until
   * {@link #apply(ApiPlan)} is called.
   */
  public CompletableFuture<Plan> plan(Query query, Lookup.Center center, boolean restore) {
    Database database = plugin.storage().database();
    if (database == null) {
      return CompletableFuture.failedFuture(new IllegalStateException("xRewind's database isn't ready yet"));
    }
    CompletableFuture<Plan> result = new CompletableFuture<>();
    plugin
        .tasks()
        .async(
            () -> {
              try {
                result.complete(plan(database, query, center, restore));
              } catch (SQLException | RuntimeException e) {
                result.completeExceptionally(e);
              }
            });
    return result;
  }

  /**
   * Applies an API plan: fires a {@link RollbackEvent} (a cancellation fails the future with a
   * {@link CancellationException}), applies the plan and completes the future with the result.
   */
  public CompletableFuture<RollbackResult> apply(ApiPlan plan) {
    // When busy, the plan's claim is given back before failing, as on every other failure path.
    if (!running.compareAndSet(false, true)) {
      plan.unclaim();
      return CompletableFuture.failedFuture(new IllegalStateException("Another rollback is running; try again when it's done"));
    }
    CompletableFuture<RollbackResult> result = new CompletableFuture<>();
    pending.add(result);
    // Each future leaves pending once it completes, however it completes, so shutdown() only sees
    // unfinished ones.
    result.whenComplete((answer, error) -> pending.remove(result));

    try {
      plugin
          .tasks()
          .global(
              () -> {
                if (allowed(plan.plan(), null)) {
                  execute(null, plan.plan(), true, result);
                } else {
                  plan.unclaim();
                  result.completeExceptionally(new CancellationException("A RollbackEvent listener cancelled it"));
                }
              });
    } catch (RuntimeException e) {
      // Scheduling fails while the server stops; release the claim and fail the future.
      running.set(false);
      plan.unclaim();
      result.completeExceptionally(new IllegalStateException("xRewind is stopping", e));
    }
    return result;
  }

  /** Fails every pending API apply and releases the running flag. */
  public void shutdown() {
    // Iterates a snapshot, because each completion removes itself from pending.
    for (CompletableFuture<RollbackResult> result : List.copyOf(pending)) {
      result.completeExceptionally(
          new IllegalStateException("xRewind was disabled before the rollback finished"));
    }
    running.set(false);
  }

  private void release(Query query) {
    if (!query.preview()) {
      running.set(false);
    }
  }

  // ---- Preview / apply / cancel / undo ----------------------------------------------------

  /** Shows a preview of {@code plan} to {@code player} alone, as client-side block changes. */
  private void preview(Player player, Plan plan) {
    // Drop previews of players who have left.
    previews.keySet().removeIf(id -> Bukkit.getPlayer(id) == null);
    previews.put(player.getUniqueId(), plan);
    Map<Position, BlockData> repaint = new HashMap<>();
    for (Plan.Change change : plan.changes()) {
      // Items can't be repainted, so they aren't shown; the count still covers them.
      if (!change.isItems() && change.world().equals(player.getWorld().getName())) {
        repaint.put(Position.block(change.x(), change.y(), change.z()), change.target());
      }
    }
    reply(
        player,
        () -> {
          player.sendMultiBlockChange(repaint);
          messages().preview()
              .send(
                  player,
                  text("count", String.format("%,d", plan.changes().size())));
        });
  }

  /** Applies {@code player}'s last preview for real. */
  public void apply(Player player) {
    Plan plan = previews.get(player.getUniqueId());
    if (plan == null) {
      messages().noPreview().send(player);
    } else if (!running.compareAndSet(false, true)) {
      messages().busy().send(player);
    } else if (allowed(plan, player)) {
      // The preview is dropped only after the event allows it, so a cancelled apply keeps it. The
      // two-argument remove leaves a newer preview stored meanwhile in place.
      previews.remove(player.getUniqueId(), plan);
      execute(player, plan, false, null);
    }
  }

  /** Sends the player the real blocks back over their preview. */
  public void cancel(Player player) {
    Plan plan = previews.remove(player.getUniqueId());
    if (plan == null) {
      messages().noPreview().send(player);
      return;
    }
    // Only the blocks in the player's current world are repainted, grouped by chunk.
    World world = player.getWorld();
    Map<Long, Map<Position, BlockData>> regions = new HashMap<>();
    for (Plan.Change change : plan.changes()) {
      if (!change.isItems() && change.world().equals(world.getName())) {
        regions
            .computeIfAbsent(
                (long)(change.x() >> 4) << 32 ^ (change.z() >> 4) & 0xffffffffL, key -> new HashMap<>())
            .put(Position.block(change.x(), change.y(), change.z()), null);
      }
    }
    // The real state has to be read where it's owned, or the repaint goes back blank on Folia.
    for (Map<Position, BlockData> region : regions.values()) {
      // Every position in a region shares one chunk, so any of them picks the owning region
      // thread.
      Position first = region.keySet().iterator().next();
      Bukkit.getRegionScheduler()
          .execute(
              plugin,
              world,
              first.blockX() >> 4,
              first.blockZ() >> 4,
              () -> {
                // Runs on the chunk's owning thread, so the reads see the real blocks.
                region.replaceAll(
                    (position, ignored) ->
                        world.getBlockData(position.blockX(), position.blockY(), position.blockZ()));
                // Sent on the player's own scheduler; dropped if they've left.
                player.getScheduler().run(plugin, task -> player.sendMultiBlockChange(region), null);
              });
    }
    messages().cancelled().send(player);
  }

  /** Undoes this sender's last rollback or restore. */
  public void undo(CommandSender sender) {
    Plan plan = undos.get(sender);
    if (plan == null) {
      messages().noUndo().send(sender);
    } else if (!running.compareAndSet(false, true)) {
      messages().busy().send(sender);
    } else if (allowed(plan, sender)) {
      // As with previews, the undo plan is kept when a listener cancels.
      undos.remove(sender, plan);
      execute(sender, plan, false, null);
    }
  }

  // ---- Applying ---------------------------------------------------------------------------

  /**
   * Applies {@code plan}, queues the rolled-back marks for the applied rows, keeps the undo plan
   * for the sender and reports the result.
   */
  private void execute(
      CommandSender sender, Plan plan, boolean quiet, CompletableFuture<RollbackResult> result) {
    var messages = messages();
    String verb =
        switch (plan.kind()) {
          case ROLLBACK -> messages.verbs().rollback();
          case RESTORE -> messages.verbs().restore();
          case UNDO -> messages.verbs().undo();
        };
    // Progress ticker for the action bar, cancelled once the apply finishes.
    final ScheduledTask[] ticker = new ScheduledTask[1];
    // Stops the ticker from painting progress after the apply ends, even if cancelling it fails or
    // comes late.
    final AtomicBoolean done = new AtomicBoolean();
    Applier applier =
        new Applier(
            plugin,
            plugin.isFolia(),
            plugin.config().rollback().msPerTick(),
            plan,
            applied -> {
              done.set(true);
              // The undo plan carries the inverted mark flag, so undoing a rollback clears the
              // marks it set, and the other way round.
              plugin.queue().add(new Entry.MarkRolledBack("block", applied.blockIds(), plan.markRolledBack()));
              plugin.queue().add(new Entry.MarkRolledBack("container", applied.containerIds(), plan.markRolledBack()));
              // The undo restores the states the apply overwrote. Its skipped count starts at 0.
              Plan undo = new Plan(Plan.Kind.UNDO, applied.previous(), !plan.markRolledBack(), 0);
              if (sender != null) {
                // An undo can't be undone: it clears the sender's undo instead of storing a new
                // one.
                if (plan.kind() == Plan.Kind.UNDO) {
                  undos.remove(sender);
                } else {
                  undos.put(sender, undo);
                }
              }
              // The slot is freed before the finished event fires, so a listener or a future's
              // dependant can start another apply.
              running.set(false);
              int skipped = plan.skipped() + applied.missingWorld();
              // The result is only built when a future or a listener will receive it.
              if (result != null || RollbackFinishedEvent.getHandlerList().getRegisteredListeners().length > 0) {
                RollbackResult outcome =
                    new RollbackResult(
                        applied.applied(),
                        skipped,
                        Duration.ofNanos(applied.nanos()),
                        sender == null ? ApiPlan.fresh(undo) : ApiPlan.spent(undo));
                // The event fires and the future completes on the global thread.
                plugin
                    .tasks()
                    .global(
                        () -> {
                          if (RollbackFinishedEvent.getHandlerList().getRegisteredListeners().length > 0) {
                            new RollbackFinishedEvent(ApiPlan.spent(plan), outcome, sender).callEvent();
                          }
                          if (result != null) {
                            result.complete(outcome);
                          }
                        });
              }
              // The ticker is null for the console or quiet runs. A failing cancel must not stop
              // the reply below.
              if (ticker[0] != null) {
                try {
                  ticker[0].cancel();
                } catch (RuntimeException ignored) {
                }
              }
              if (!quiet) {
                reply(
                    sender,
                    () -> {
                      messages
                          .done()
                          .send(
                              sender,
                              text("verb", verb),
                              text("count", String.format("%,d", applied.applied())),
                              text("seconds", seconds(applied.nanos() / 1_000_000_000D)));
                      if (skipped > 0) {
                        messages.skipped().send(sender, text("count", skipped));
                      }
                    });
              }
            });
    // Ticks once a second (20 ticks), starting after one second, on the player's own scheduler.
    if (sender instanceof Player actor && !quiet) {
      ticker[0] =
          actor
              .getScheduler()
              .runAtFixedRate(
                  plugin,
                  task -> {
                    if (!done.get()) {
                      actor.sendActionBar(
                          messages
                              .progress()
                              .render(
                                  text("verb", verb),
                                  text("done", String.format("%,d", applier.applied())),
                                  text("total", String.format("%,d", applier.total()))));
                    }
                  },
                  null,
                  20L,
                  20L);
    }
    // Started last, so the ticker and the callback are both wired before any batch runs.
    applier.start();
  }

  /** Seconds: two decimals under a second, one above. */
  public static String seconds(double value) {
    // Locale.ROOT keeps '.' as the decimal mark. For example, 0.456 gives "0.46" and 12.34 gives
    // "12.3".
    return String.format(Locale.ROOT, value < 1 ? "%.2f" : "%.1f", value);
  }

  // ---- Helpers ----------------------------------------------------------------------------

  /** Replies on the sender's own scheduler. */
  private void reply(CommandSender sender, Runnable task) {
    plugin.tasks().sender(sender, task);
  }

  private static Query withRadius(Query query, int radius) {
    return new Query(
        query.users(),
        query.excludedUsers(),
        query.seconds(),
        radius,
        query.world(),
        query.actions(),
        query.blocks(),
        query.excludedBlocks(),
        query.preview(),
        query.count(),
        query.silent());
  }

  /** Whether a change is applying right now. */
  boolean isRunning() {
    return running.get();
  }
}
