/*
 * Builds one Sql per wanted kind of change (blocks, containers, kills, text and sessions). Each
 * Sql has a select and a from that join the user, world and dictionary tables, plus a WHERE and
 * parameter list grown in step by common, in, names, involved and anyOf. page() runs every table's
 * query on one connection, merges the rows, sorts them newest first and cuts out the requested
 * window, optionally summing COUNT(*) per table. allBlocks and allContainers instead return every
 * matching row oldest first, restricted to one rolled_back state. Every Sql must be composed
 * completely before it is run, because bind assigns the parameters in the order they were
 * appended.
 */
package co.callavan.xrewind.query;

import co.callavan.xrewind.core.db.Database;
import co.callavan.xrewind.log.Actions;
import co.callavan.xrewind.storage.Clock;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lookups. One SQL shape per kind of change, all built the same way: a join over the dictionaries
 * so names come back as text, a WHERE of conditions, and one in-memory sort over the merged rows.
 *
 * <p>Pagination: a page needs the newest page*size rows out of kinds stored in separate tables. So
 * each table contributes its newest page*size and the result gets sorted again in memory.
 */
public final class Lookup {

  /** A radius centre. */
  public record Center(String world, int x, int y, int z) {}

  /**
   * A page of rows (newest first) and, when counting was requested, the total matching the query.
   */
  public record Result(List<Row> rows, long total) {}

  private Lookup() {}

  public static Result page(Database db, Query q, Center center, int page, int size)
      throws SQLException {
    return page(db, q, center, page, size, true);
  }

  /** The newest page of rows without the COUNT(*) pass. */
  public static List<Row> newest(Database db, Query q, Center center, int size)
      throws SQLException {
    return page(db, q, center, 1, size, false).rows();
  }

  private static Result page(
      Database db, Query q, Center center, int page, int size, boolean count) throws SQLException {
    // For example, page 3 with size 10 gives offset 20. Each table then fetches its newest 30
    // rows, and the merged list is cut at 20 to 30. This cut is exact because no row of the true
    // page can lie below a table's newest 30.
    int offset = (page - 1) * size;
    List<Sql> tables = new ArrayList<>();
    if (q.wantsBlocks()) tables.add(blocks(db, q, center, false));
    if (q.wantsContainers()) tables.add(containers(db, q, center, false));
    if (q.wantsKills()) tables.add(kills(db, q, center));
    if (q.wantsText()) tables.add(texts(db, q, center));
    if (q.wantsSessions()) tables.add(sessions(db, q, center));

    try (Connection con = db.connect()) {
      List<Row> merged = new ArrayList<>();
      long total = 0;
      for (Sql sql : tables) {
        // Total is the sum of the per-table counts. When counting is off it stays 0.
        if (count) total += count(con, sql);
        // The SQL order (time, then id, both descending) matches the in-memory sort, so each
        // table's LIMIT keeps exactly its newest rows.
        merged.addAll(rows(con, sql, " ORDER BY b.time DESC, b.id DESC LIMIT " + (offset + size)));
      }
      // Sorts newest first, and on equal time the higher id comes first, even when comparing ids
      // from different tables.
      merged.sort(Comparator.comparingInt(Row::time).thenComparingLong(Row::id).reversed());
      List<Row> window =
          merged.subList(Math.min(offset, merged.size()), Math.min(offset + size, merged.size()));
      // Copied so the result does not hold a view onto the merged list.
      return new Result(List.copyOf(window), total);
    }
  }

  /** Every block row matching q, oldest first. */
  public static List<Row> allBlocks(
      Database db, Query q, Center center, boolean undone) throws SQLException {
    return all(db, blocks(db, q, center, true), undone);
  }

  public static List<Row> allContainers(
      Database db, Query q, Center center, boolean undone) throws SQLException {
    return all(db, containers(db, q, center, true), undone);
  }

  private static List<Row> all(Database db, Sql sql, boolean undone) throws SQLException {
    // undone selects which rows this run processes; the filter is an equality, so rows in the
    // other state are never included
    sql.where.append(" AND b.rolled_back = ?");
    // This appends to the Sql passed in, which is built fresh by each allBlocks or allContainers
    // call.
    sql.params.add(undone ? 1 : 0);
    try (Connection con = db.connect()) {
      return rows(con, sql, " ORDER BY b.time, b.id");
    }
  }

  // Composition

  /** One table's query: the select and from clauses, the WHERE being built and its params. */
  private static final class Sql {
    final Row.Table table;
    final String select;
    final String from;
    /**
     * Starting with an always-true condition lets every later condition begin with " AND ".
     */
    final StringBuilder where = new StringBuilder(" WHERE 1 = 1");
    final List<Object> params = new ArrayList<>();

    Sql(Row.Table table, String select, String from) {
      this.table = table;
      this.select = select;
      this.from = from;
    }

    void bind(PreparedStatement ps) throws SQLException {
      // JDBC parameter indexes are 1-based.
      for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
    }
  }

  /**
   * With withItem, the LEFT JOIN keeps block rows that have no item. The 13 selected columns must
   * stay in the order rows() reads them.
   */
  private static Sql blocks(Database db, Query q, Center center, boolean withItem) {
    String from =
        db.sql(
            " FROM {p}block b"
                + " JOIN {p}user u ON u.id = b.user"
                + " JOIN {p}world w ON w.id = b.world"
                + " JOIN {p}state os ON os.id = b.old_state"
                + " JOIN {p}state ns ON ns.id = b.new_state"
                + (withItem ? " LEFT JOIN {p}item it ON it.id = b.extra" : ""));
    Sql sql =
        new Sql(
            Row.Table.BLOCK,
            "SELECT b.id, b.time, u.name, w.name, b.x, b.y, b.z, b.action, os.data, ns.data,"
                + " b.rolled_back, 0, "
                + (withItem ? "it.data" : "NULL"),
            from);
    common(sql, q, center);
    // stored actions: 0 break, 1 place, 2 click
    List<Object> actions = new ArrayList<>();
    if (q.wants(Query.Action.BREAK)) actions.add(0);
    if (q.wants(Query.Action.PLACE)) actions.add(1);
    if (q.wants(Query.Action.CLICK)) actions.add(2);
    // When none of the three block actions is wanted, the list is empty and in() adds no action
    // filter at all.
    in(sql, "b.action", actions, false);
    // a break involves its old state, any other action its new state
    if (!q.blocks().isEmpty()) {
      sql.where.append(" AND ");
      involved(sql, q.blocks());
    }
    if (!q.excludedBlocks().isEmpty()) {
      sql.where.append(" AND NOT ");
      involved(sql, q.excludedBlocks());
    }
    return sql;
  }

  private static Sql containers(Database db, Query q, Center center, boolean withItem) {
    String from =
        db.sql(
            " FROM {p}container b"
                + " JOIN {p}user u ON u.id = b.user"
                + " JOIN {p}world w ON w.id = b.world"
                + " JOIN {p}state m ON m.id = b.material"
                + (withItem ? " JOIN {p}item it ON it.id = b.item" : ""));
    Sql sql =
        new Sql(
            Row.Table.CONTAINER,
            "SELECT b.id, b.time, u.name, w.name, b.x, b.y, b.z, b.action, m.data, NULL,"
                + " b.rolled_back, b.amount, "
                + (withItem ? "it.data" : "NULL"),
            from);
    common(sql, q, center);
    // stored actions: 1 add, 0 remove
    List<Object> actions = new ArrayList<>();
    if (q.wants(Query.Action.ADD)) actions.add(1);
    if (q.wants(Query.Action.REMOVE)) actions.add(0);
    in(sql, "b.action", actions, false);
    // Container rows are filtered by material name through the same include and exclude lists as
    // blocks.
    names(sql, "m.data", q);
    return sql;
  }

  private static Sql kills(Database db, Query q, Center center) {
    String from =
        db.sql(
            " FROM {p}entity b"
                + " JOIN {p}user u ON u.id = b.user"
                + " JOIN {p}world w ON w.id = b.world"
                + " JOIN {p}state t ON t.id = b.type");
    Sql sql =
        new Sql(
            Row.Table.KILL,
            "SELECT b.id, b.time, u.name, w.name, b.x, b.y, b.z, b.action, t.data, NULL,"
                + " b.rolled_back, 0, NULL",
            from);
    common(sql, q, center);
    // Kill rows are filtered by entity type name through the same include and exclude lists.
    names(sql, "t.data", q);
    return sql;
  }

  private static Sql texts(Database db, Query q, Center center) {
    String from =
        db.sql(" FROM {p}text b JOIN {p}user u ON u.id = b.user JOIN {p}world w ON w.id = b.world");
    Sql sql =
        new Sql(
            Row.Table.TEXT,
            "SELECT b.id, b.time, u.name, w.name, b.x, b.y, b.z, b.kind, b.message, NULL,"
                + " 0, 0, NULL",
            from);
    common(sql, q, center);
    // stored kinds: 0 sign, 1 chat, 2 command
    List<Object> kinds = new ArrayList<>();
    if (q.wants(Query.Action.SIGN)) kinds.add(0);
    if (q.wants(Query.Action.CHAT)) kinds.add(1);
    if (q.wants(Query.Action.COMMAND)) kinds.add(2);
    in(sql, "b.kind", kinds, false);
    return sql;
  }

  private static Sql sessions(Database db, Query q, Center center) {
    String from =
        db.sql(
            " FROM {p}session b JOIN {p}user u ON u.id = b.user"
                + " JOIN {p}world w ON w.id = b.world");
    Sql sql =
        new Sql(
            Row.Table.SESSION,
            "SELECT b.id, b.time, u.name, w.name, b.x, b.y, b.z, b.action, NULL, NULL, 0, 0, NULL",
            from);
    common(sql, q, center);
    // stored actions: 1 join, 0 quit
    List<Object> actions = new ArrayList<>();
    if (q.wants(Query.Action.JOIN)) actions.add(1);
    if (q.wants(Query.Action.QUIT)) actions.add(0);
    in(sql, "b.action", actions, false);
    return sql;
  }

  /** The conditions every table shares: time, area, and who. */
  private static void common(Sql sql, Query q, Center center) {
    if (q.seconds() > 0) {
      sql.where.append(" AND b.time >= ?");
      // For example, now 1000 and seconds 300 give b.time >= 700. The long difference is clamped
      // before the int cast so a large seconds value cannot wrap around.
      sql.params.add(
          (int) Math.max(Integer.MIN_VALUE, Clock.now() - q.seconds()));
    }
    String world = q.world() != null ? q.world() : (center == null ? null : center.world());
    // GLOBAL searches every world
    if (q.radius() != Query.GLOBAL && world != null) {
      sql.where.append(" AND w.name = ?");
      sql.params.add(world);
    }
    // The area is a box, not a sphere. For example, centre x 10 with r 5 matches x from 5 to 15,
    // and likewise for y and z.
    if (q.radius() >= 0 && center != null) {
      int r = q.radius();
      sql.where.append(" AND b.x BETWEEN ? AND ? AND b.z BETWEEN ? AND ? AND b.y BETWEEN ? AND ?");
      sql.params.add(center.x() - r);
      sql.params.add(center.x() + r);
      sql.params.add(center.z() - r);
      sql.params.add(center.z() + r);
      sql.params.add(center.y() - r);
      sql.params.add(center.y() + r);
    }
    // The column is lower-cased, so user names must be supplied in lower case to match.
    in(sql, "LOWER(u.name)", q.users(), false);
    in(sql, "LOWER(u.name)", q.excludedUsers(), true);
  }

  /**
   * An empty list adds no condition, so it means no restriction rather than matching nothing.
   */
  private static void in(Sql sql, String column, List<?> values, boolean negate) {
    if (values.isEmpty()) return;
    sql.where.append(" AND ").append(column).append(negate ? " NOT IN (" : " IN (");
    for (int i = 0; i < values.size(); i++) {
      sql.where.append(i == 0 ? "?" : ", ?");
      sql.params.add(values.get(i));
    }
    sql.where.append(")");
  }

  /** Include and exclude over one normalised-name column. */
  private static void names(Sql sql, String column, Query q) {
    if (!q.blocks().isEmpty()) {
      sql.where.append(" AND ");
      anyOf(sql, column, q.blocks());
    }
    if (!q.excludedBlocks().isEmpty()) {
      sql.where.append(" AND NOT ");
      anyOf(sql, column, q.excludedBlocks());
    }
  }

  /** Matches the old state for breaks and the new state for every other action. */
  private static void involved(Sql sql, List<String> names) {
    // Actions.BREAK is written into the SQL as a number rather than bound as a parameter.
    sql.where
        .append("((b.action = ")
        .append(Actions.BREAK)
        .append(" AND ");
    anyOf(sql, "os.data", names);
    sql.where.append(") OR (b.action <> ").append(Actions.BREAK).append(" AND ");
    anyOf(sql, "ns.data", names);
    sql.where.append("))");
  }

  /**
   * A column matching any of the named materials: the bare key, or the key followed by its block
   * data within brackets.
   */
  private static void anyOf(Sql sql, String column, List<String> names) {
    sql.where.append("(");
    for (int i = 0; i < names.size(); i++) {
      if (i > 0) sql.where.append(" OR ");
      sql.where
          .append(column)
          .append(" = ? OR ")
          .append(column)
          .append(" LIKE ? ESCAPE '!'");
      // For example, "oak_log" binds "minecraft:oak_log" and "minecraft:oak!_log[%". The
      // underscore is escaped so that LIKE treats it literally while the pattern still matches
      // "minecraft:oak_log[axis=y]".
      String key = "minecraft:" + names.get(i);
      sql.params.add(key);
      sql.params.add(key.replace("!", "!!").replace("_", "!_").replace("%", "!%") + "[%");
    }
    sql.where.append(")");
  }

  // Execution

  private static long count(Connection con, Sql sql) throws SQLException {
    // Reuses the same from and where text, so the same parameter list binds unchanged.
    try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*)" + sql.from + sql.where)) {
      sql.bind(ps);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getLong(1) : 0;
      }
    }
  }

  private static List<Row> rows(Connection con, Sql sql, String order) throws SQLException {
    // Each result column is read by its position, and column 11 becomes the rolled-back flag when
    // it is non-zero.
    try (PreparedStatement ps = con.prepareStatement(sql.select + sql.from + sql.where + order)) {
      sql.bind(ps);
      List<Row> out = new ArrayList<>();
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          out.add(
              new Row(
                  sql.table,
                  rs.getLong(1),
                  rs.getInt(2),
                  rs.getString(3),
                  rs.getString(4),
                  rs.getInt(5),
                  rs.getInt(6),
                  rs.getInt(7),
                  rs.getByte(8),
                  rs.getString(9),
                  rs.getString(10),
                  rs.getInt(11) != 0,
                  rs.getInt(12),
                  rs.getBytes(13)));
        }
      }
      return out;
    }
  }
}
