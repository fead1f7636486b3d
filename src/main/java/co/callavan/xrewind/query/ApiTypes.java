/*
 * Translates between the public query type and the internal Query in both directions, and turns
 * stored Row records into public Entry values. query() folds the public area into a single radius
 * value, using Query.WORLD and Query.GLOBAL as markers. center() carries a radius query's centre
 * separately, and api() takes both back to rebuild a public query. Action enums are matched by
 * constant name, so each constant needs a same-named counterpart on the other side. Materials
 * cross as bare keys without the namespace, which is the form Lookup.anyOf prefixes with
 * "minecraft:".
 */
package co.callavan.xrewind.query;

import co.callavan.xrewind.api.Action;
import co.callavan.xrewind.api.Entry;
import co.callavan.xrewind.log.Actions;
import co.callavan.xrewind.storage.Clock;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;

/**
 * Converter between {@link co.callavan.xrewind.api.Query} and the internal
 * {@link co.callavan.xrewind.query.Query}, plus {@link Row} to {@link Entry}. The two action
 * enums are mapped by name.
 */
public final class ApiTypes {

  private ApiTypes() {}

  /**
   * A missing time becomes 0 seconds, which Lookup.common treats as no time filter. The world is
   * kept only for WORLD areas, because a radius query carries its world in the centre instead.
   */
  public static Query query(co.callavan.xrewind.api.Query q) {
    int radius =
        switch (q.area()) {
          case RADIUS -> q.radius();
          case WORLD -> Query.WORLD;
          case GLOBAL -> Query.GLOBAL;
        };
    EnumSet<Query.Action> actions = EnumSet.noneOf(Query.Action.class);
    for (Action action : q.actions()) {
      // valueOf throws IllegalArgumentException if the internal enum has no constant of the same
      // name.
      actions.add(Query.Action.valueOf(action.name()));
    }
    return new Query(
        q.users(),
        q.excludedUsers(),
        q.time().map(Duration::toSeconds).orElse(0L),
        radius,
        q.area() == co.callavan.xrewind.api.Query.Area.WORLD ? q.world() : null,
        Set.copyOf(actions),
        names(q.blocks()),
        names(q.excludedBlocks()),
        false,
        false,
        false);
  }

  /** The radius query's centre, null for the non-radius areas. */
  public static Lookup.Center center(co.callavan.xrewind.api.Query q) {
    return q.area() == co.callavan.xrewind.api.Query.Area.RADIUS
        ? new Lookup.Center(q.world(), q.centerX(), q.centerY(), q.centerZ())
        : null;
  }

  /** Back to the api type. */
  public static co.callavan.xrewind.api.Query api(Query q, Lookup.Center center, int limit) {
    co.callavan.xrewind.api.Query.Builder builder =
        co.callavan.xrewind.api.Query.builder()
            .users(q.users().toArray(String[]::new))
            .excludeUsers(q.excludedUsers().toArray(String[]::new))
            .limit(limit);
    // A seconds value of zero or less means no time limit, so the builder's time stays unset.
    if (q.seconds() > 0) {
      builder.time(Duration.ofSeconds(q.seconds()));
    }
    // Falls back to the centre's world, the same fallback Lookup.common uses, so the rebuilt query
    // filters the same world.
    String world = q.world() != null ? q.world() : (center == null ? null : center.world());
    // A non-negative radius with a centre becomes a radius area. Any other non-GLOBAL radius with
    // a known world becomes a world area. Otherwise neither setter is called.
    if (q.radius() >= 0 && center != null) {
      builder.radius(world, center.x(), center.y(), center.z(), q.radius());
    } else if (q.radius() != Query.GLOBAL && world != null) {
      builder.world(world);
    }
    for (Query.Action action : q.actions()) {
      builder.actions(Action.valueOf(action.name()));
    }
    builder.blocks(materials(q.blocks())).excludeBlocks(materials(q.excludedBlocks()));
    return builder.build();
  }

  /** One stored row as an immutable {@link Entry}. */
  public static Entry entry(Row row) {
    // Clock values are converted to epoch milliseconds. after is only filled for block rows and
    // amount only for container rows, and a null thing becomes "".
    return new Entry(
        Instant.ofEpochMilli(Clock.toMillis(row.time())),
        row.user(),
        row.world(),
        row.x(),
        row.y(),
        row.z(),
        action(row),
        row.thing() == null ? "" : row.thing(),
        row.table() == Row.Table.BLOCK ? row.after() : null,
        row.table() == Row.Table.CONTAINER ? row.amount() : 0,
        row.rolledBack());
  }

  private static Action action(Row row) {
    byte a = row.action();
    return switch (row.table()) {
      // Any block action byte other than BREAK or CLICK is reported as PLACE.
      case BLOCK -> a == Actions.BREAK ? Action.BREAK : a == Actions.CLICK ? Action.CLICK : Action.PLACE;
      case CONTAINER -> a == Actions.ADD ? Action.ADD : Action.REMOVE;
      case SESSION -> a == Actions.JOIN ? Action.JOIN : Action.QUIT;
      case KILL -> Action.KILL;
      case TEXT -> a == Actions.SIGN ? Action.SIGN : (a == Actions.CHAT ? Action.CHAT : Action.COMMAND);
    };
  }

  private static List<String> names(Set<Material> materials) {
    List<String> out = new ArrayList<>(materials.size());
    // getKey().getKey() drops the namespace, so OAK_STAIRS becomes "oak_stairs".
    materials.forEach(m -> out.add(m.getKey().getKey()));
    return List.copyOf(out);
  }

  private static Material[] materials(List<String> names) {
    // Names that match no material, or that match a non-block item, are dropped silently rather
    // than failing the conversion.
    return names.stream()
        .map(Material::matchMaterial)
        .filter(m -> m != null && m.isBlock())
        .toArray(Material[]::new);
  }
}
