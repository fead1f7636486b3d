package co.callavan.xrewind.query;

import co.callavan.xrewind.XRewind;
import co.callavan.xrewind.api.event.LookupEvent;
import co.callavan.xrewind.config.XRConfig;
import co.callavan.xrewind.core.text.ChatPages;
import co.callavan.xrewind.core.text.Placeholders;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ProxiedCommandSender;
import org.bukkit.entity.Player;

/**
 * Runs lookups off the main thread and remembers each sender's last one, so that
 * {@code /xrewind page} can turn to another page.
 */
public final class Lookups {

  /** Rows per page. */
  public static final int PER_PAGE = 7;

  /**
   * The largest page number allowed.
   */
  public static final int MAX_PAGE = 500;

  private final XRewind plugin;

  /** The last lookup each sender ran, so {@code /xrewind page} knows what to page. */
  private final Map<CommandSender, Last> last = Collections.synchronizedMap(new WeakHashMap<>());

  /** Whoever has a lookup in flight. */
  private final Set<CommandSender> busy = ConcurrentHashMap.newKeySet();

  /**
   * The center is kept as it was when the lookup ran, so turning a page gives the same rows even
   * after the player has walked away.
   */
  private record Last(Query query, Lookup.Center center, boolean inspect) {}

  public Lookups(XRewind plugin) {
    this.plugin = plugin;
  }

  /**
   * The player behind a sender. A proxied sender counts as its callee when that is
   * a player.
   */
  public static Player playerOf(CommandSender sender) {
    if (sender instanceof Player player) return player;
    // A proxied sender whose callee is not a player gets null, like the console.
    if (sender instanceof ProxiedCommandSender proxy
        && proxy.getCallee() instanceof Player player) {
      return player;
    }
    return null;
  }

  /** Where a sender stands. Null when there is no player behind it. */
  public static Lookup.Center centerOf(CommandSender sender) {
    // Block coordinates are used, so the center is always whole numbers.
    var player = playerOf(sender);
    if (player != null) {
      var location = player.getLocation();
      return new Lookup.Center(
          location.getWorld().getName(),
          location.getBlockX(),
          location.getBlockY(),
          location.getBlockZ());
    }
    return null;
  }

  /** A query with nothing in it. */
  public static Query at() {
    return new Query(
        List.of(),
        List.of(),
        0,
        0,
        null,
        Set.of(),
        List.of(),
        List.of(),
        false,
        false,
        false);
  }

  /** Runs a lookup, or with {@code #count} counts it instead. */
  public void run(
      CommandSender sender,
      Query query,
      Lookup.Center center,
      int page,
      boolean inspect) {
    var messages = plugin.config().messages().lookup();

    // Without a player there is nothing to measure a radius from. So the console must name a world
    // or search every world; r:#world without w: is refused too.
    if (center == null && query.world() == null && query.radius() != Query.GLOBAL) {
      messages
          .invalid()
          .send(sender, Placeholders.text("reason", "From the console, add w:<world> or r:#global."));
      return;
    }
    var database = plugin.storage().database();
    if (database == null) {
      messages.notReady().send(sender);
      return;
    }

    // One lookup in flight per sender. Spamming the command has a price: each one
    // flushes the write queue before it runs.
    if (!busy.add(sender)) return; // already looking, ignore the repeat

    // This is stored only after the busy check, so an ignored repeat never replaces the lookup
    // being paged. It is stored before the run, so a failed lookup can still be paged again.
    last.put(sender, new Last(query, center, inspect));
    messages.working().send(sender);

    // Listeners, the flush and the database query all run here, off the main thread.
    plugin.tasks().async(() -> {
      try {
        // The API event is only built when somebody listens.
        if (LookupEvent.getHandlerList().getRegisteredListeners().length > 0) {
          new LookupEvent(sender, ApiTypes.api(query, center, PER_PAGE), page).callEvent();
        }
        // Flush whatever is queued first so the newest edits are found.
        plugin.writer().flush(1000);
        // Only one page of PER_PAGE rows is fetched, along with the total.
        var result = Lookup.page(database, query, center, page, PER_PAGE);
        reply(sender, render(messages, query, center, page, inspect, result));
      } catch (SQLException | RuntimeException e) {
        plugin.getLogger().log(Level.WARNING, "A lookup for " + sender.getName() + " failed", e);
        // The sender sees only the generic failure line; the cause goes to the log.
        reply(sender, List.of(plugin.config().errorMessages().failed().chat()));
      } finally {
        // Cleared on every path, failures included. Otherwise one error would block the sender
        // from any further lookup.
        busy.remove(sender);
      }
    });
  }

  /** Turn the last lookup's page. */
  public void page(CommandSender sender, int page) {
    // Entries are weakly keyed, so a sender that is gone no longer holds its last query.
    var previous = last.get(sender);
    if (previous == null) {
      plugin.config().messages().lookup().noPrevious().send(sender);
      return;
    }
    // Paging runs the whole lookup again, with the flush and the busy check.
    run(sender, previous.query(), previous.center(), page, previous.inspect());
  }

  private static List<Component> render(
      XRConfig.LookupMessages messages,
      Query query,
      Lookup.Center center,
      int page,
      boolean inspect,
      Lookup.Result result) {
    var out = new ArrayList<Component>();

    // With no rows the reply is this single line: no header, no footer.
    if (result.total() == 0) {
      out.add(messages.none().chat());
      return out;
    }

    // With #count the total in the header is the answer. For 12345 rows it reads "12,345" in an
    // English locale.
    out.add(
        inspect && center != null
            ? messages
                .headerAt()
                .chat(
                    Placeholders.text("x", center.x()),
                    Placeholders.text("y", center.y()),
                    Placeholders.text("z", center.z()),
                    Placeholders.text("world", center.world()))
            : messages.header().chat(Placeholders.text("count", "%,d".formatted(result.total()))));

    if (query.count()) return out;

    out.addAll(
        ChatPages.lines(
            ChatPages.of(result.rows(), result.total(), page, PER_PAGE),
            row -> Formats.line(messages, row),
            messages.footer(),
            "/xrewind page {page}"));
    return out;
  }

  private void reply(CommandSender sender, List<Component> lines) {
    plugin.tasks().sender(sender, () -> lines.forEach(sender::sendMessage));
  }
}
