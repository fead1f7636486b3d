package co.callavan.xrewind.maintain;

import co.callavan.xrewind.log.Actions;
import co.callavan.xrewind.log.Actor;
import co.callavan.xrewind.log.Entry;
import co.callavan.xrewind.log.LogQueue;
import co.callavan.xrewind.storage.Clock;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Converts a CoreProtect database into xRewind's log, so an existing server
 * doesn't have to start from zero.
 *
 * <p>
 * CoreProtect tracks users, worlds and materials as local ids, so we resolve
 * them while reading. A row whose ids can't be resolved costs us that one
 * entry — never the whole import.
 */
public final class CoreProtectImport {

    /**
     * Where CoreProtect's data lives: its SQLite file or its MySQL database.
     * Either way the import is an ordinary JDBC connection.
     */
    public record Source(String description, String url, Properties properties, String prefix, boolean mysql) {

        /** A fresh connection to CoreProtect's database. */
        Connection connect() throws SQLException {
            // Every call opens a new connection, and the caller owns and closes it.
            return DriverManager.getConnection(url, properties);
        }
    }

    /** Leave the live log this much headroom, so an import can't shove it out. */
    private static final int QUEUE_ROOM = 50_000;
    /** What stood before a placed block and what a broken block leaves behind. */
    private static final String AIR = "minecraft:air";

    private final Source source;
    private final LogQueue queue;
    private final Logger logger;
    /**
     * Lookup tables keyed by CoreProtect's local ids. loadNames fills them once, before any rows
     * are read, and every reader resolves through them.
     */
    private final Map<Integer, Actor> users = new HashMap<>();
    private final Map<Integer, String> worlds = new HashMap<>();
    private final Map<Integer, String> materials = new HashMap<>();
    private final Map<Integer, String> blockData = new HashMap<>();
    private final Map<Integer, String> entities = new HashMap<>();
    private final Map<String, byte[]> items = new HashMap<>();
    /**
     * Counts entries handed to the queue, not rows read or rows saved. Skipped rows never count,
     * so it can end below total.
     */
    private long imported;
    private long total;
    /**
     * Starts at construction, so the first progress line comes at least 10 seconds in.
     */
    private long lastReport = System.nanoTime();

    public CoreProtectImport(Source source, LogQueue queue, Logger logger) {
        this.source = source;
        this.queue = queue;
        this.logger = logger;
    }

    /**
     * Locates CoreProtect under {@code pluginsFolder} and reads its own config to
     * find the database — MySQL if it's set to use that, SQLite otherwise. We read
     * the same file it does (even the table prefix, which goes into every query).
     *
     * @throws IllegalStateException with a sentence for the player, not a
     *                               stack trace
     */
    public static Source find(Path pluginsFolder) {
        Path coreprotect = pluginsFolder.resolve("CoreProtect");
        Path config = coreprotect.resolve("config.yml");
        if (!Files.isRegularFile(config)) {
            // These messages start in lowercase because Upkeep shows them to the sender as the
            // reason placeholder.
            throw new IllegalStateException("there's no plugins/CoreProtect/config.yml.");
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config.toFile());
        String prefix = yaml.getString("table-prefix", "co_");
        // The prefix goes straight into every query as part of the table name, so it
        // can be nothing but name characters — a config value mustn't be able to
        // inject SQL.
        if (!prefix.matches("[A-Za-z0-9_]*")) {
            throw new IllegalStateException("CoreProtect's table-prefix isn't a plain name.");
        }
        // Stays empty for SQLite, which gets no credentials.
        Properties auth = new Properties();

        // Each missing MySQL key falls back to a default, so a partial config still yields a URL.
        if (yaml.getBoolean("use-mysql", false)) {
            String host = yaml.getString("mysql-host", "127.0.0.1");
            int port = yaml.getInt("mysql-port", 3306);
            String database = yaml.getString("mysql-database", "database");
            auth.setProperty("user", yaml.getString("mysql-username", "root"));
            auth.setProperty("password", yaml.getString("mysql-password", ""));
            return new Source(
                    "MySQL at " + host + ":" + port + "/" + database,
                    "jdbc:mysql://" + host + ":" + port + "/" + database + "?characterEncoding=utf8",
                    auth,
                    prefix,
                    true);
        }

        Path database = coreprotect.resolve("database.db");
        if (!Files.isRegularFile(database)) {
            throw new IllegalStateException("there's no plugins/CoreProtect/database.db.");
        }
        return new Source(
                "plugins/CoreProtect/database.db",
                "jdbc:sqlite:" + database.toAbsolutePath(),
                auth,
                prefix,
                false);
    }

    /**
     * Runs the whole import, returning how many entries made it over. Run it off
     * the main thread — it reads everything.
     */
    public long run() throws SQLException, InterruptedException {
        // One connection serves the whole import. Closing it here also ends an open cursor when a
        // reader throws.
        try (Connection db = source.connect()) {
            // Must come first, because every reader below resolves ids through these maps and
            // skips the rows they can't resolve.
            loadNames(db);
            // Only for progress reports; a table that can't be counted counts as zero.
            for (String table : List.of("block", "container", "session", "sign", "chat", "command")) {
                total += count(db, table);
            }
            logger.info("Importing " + String.format("%,d", total)
                    + " changes from CoreProtect (" + source.description() + ").");

            // This order is the order entries reach the queue. Each table is queued in full before
            // the next one starts.
            blocks(db);
            containers(db);
            sessions(db);
            signs(db);
            texts(db, "chat", Actions.CHAT);
            texts(db, "command", Actions.COMMAND);
        }
        return imported;
    }

    private String table(String name) {
        return source.prefix() + name;
    }

    // ------------------------------------------------------------------ ids

    private void loadNames(Connection db) throws SQLException {
        try (var statement = db.createStatement()) {
            // The user table's key column is named differently on the two engines.
            String id = source.mysql() ? "rowid" : "id";
            try (var rows = statement.executeQuery("SELECT " + id + ", user, uuid FROM " + table("user"))) {
                while (rows.next()) {
                    // A blank or malformed uuid leaves an actor known by name only.
                    users.put(rows.getInt(1), new Actor(uuid(rows.getString(3)), rows.getString(2)));
                }
            }
            map(statement, "SELECT id, world FROM " + table("world"), worlds);
            map(statement, "SELECT id, material FROM " + table("material_map"), materials);
            map(statement, "SELECT id, data FROM " + table("blockdata_map"), blockData);
            map(statement, "SELECT id, entity FROM " + table("entity_map"), entities);
        }
    }

    /**
     * A later row with the same id overwrites an earlier one.
     */
    private static void map(Statement statement, String sql, Map<Integer, String> into) throws SQLException {
        try (var rows = statement.executeQuery(sql)) {
            while (rows.next()) {
                into.put(rows.getInt(1), rows.getString(2));
            }
        }
    }

    // ---------------------------------------------------------------- blocks

    private void blocks(Connection db) throws SQLException, InterruptedException {
        String sql = "SELECT time, user, wid, x, y, z, type, blockdata, action, rolled_back FROM "
                + table("block");
        try (var statement = stream(db);
                var rows = statement.executeQuery(sql)) {
            while (rows.next()) {
                Actor actor = users.get(rows.getInt(2));
                String world = worlds.get(rows.getInt(3));
                int action = rows.getInt(9);
                if (actor == null || world == null) {
                    continue;
                }

                int time = Clock.fromUnixSeconds(rows.getLong(1));
                int x = rows.getInt(4), y = rows.getInt(5), z = rows.getInt(6);

                // Action 3 is a kill; its type column names an entity, not a block.
                if (action == 3) {
                    String type = entities.get(rows.getInt(7));
                    if (type != null) {
                        add(new Entry.Kill(time, actor, world, x, y, z, key(type)));
                    }
                    continue;
                }

                String block = state(rows.getInt(7), rows.getBytes(8));
                // Only actions 0, 1 and 2 are kept. Any other action code drops the row.
                if (block == null || action < 0 || action > 2) {
                    continue;
                }

                // "before" is what was there, "after" is what stands there now.
                // Only a break *ends* as air; a place or interaction ends as the
                // block that's actually standing.
                boolean rolledBack = rows.getInt(10) != 0;
                // Worked example for stone: action 0 gives stone → air, action 1 gives air →
                // stone, and action 2 gives stone → stone.
                String before = action == 1 ? AIR : block;
                String after = action == 0 ? AIR : block;
                add(new Entry.ImportedBlock(time, actor, world, x, y, z,
                        (byte) action, before, after, rolledBack));
            }
        }
    }

    private void containers(Connection db) throws SQLException, InterruptedException {
        String sql = "SELECT time, user, wid, x, y, z, type, amount, action, rolled_back FROM "
                + table("container");
        try (var statement = stream(db);
                var rows = statement.executeQuery(sql)) {
            while (rows.next()) {
                Actor actor = users.get(rows.getInt(2));
                String world = worlds.get(rows.getInt(3));
                String material = materials.get(rows.getInt(7));
                // A material that isn't an item leaves stack null, and the row is skipped below.
                byte[] stack = material == null ? null : item(material);
                if (actor == null || world == null || stack == null) {
                    continue;
                }

                // Column 8 is CoreProtect's amount, passed through unchanged.
                add(new Entry.ImportedContainer(Clock.fromUnixSeconds(rows.getLong(1)), actor, world,
                        rows.getInt(4), rows.getInt(5), rows.getInt(6),
                        // 1 meant added to the container in CoreProtect's books.
                        rows.getInt(9) == 1 ? Actions.ADD : Actions.REMOVE,
                        key(material), stack, rows.getInt(8), rows.getInt(10) != 0));
            }
        }
    }

    private void sessions(Connection db) throws SQLException, InterruptedException {
        String sql = "SELECT time, user, wid, x, y, z, action FROM " + table("session");
        try (var statement = stream(db);
                var rows = statement.executeQuery(sql)) {
            while (rows.next()) {
                Actor actor = users.get(rows.getInt(2));
                String world = worlds.get(rows.getInt(3));
                if (actor == null || world == null) {
                    continue;
                }
                // Only action 1 maps to 1. Every other value, including unexpected ones, becomes
                // 0.
                add(new Entry.Session(Clock.fromUnixSeconds(rows.getLong(1)), actor, world,
                        rows.getInt(4), rows.getInt(5), rows.getInt(6),
                        rows.getInt(7) == 1 ? Actions.JOIN : Actions.QUIT));
            }
        }
    }

    private void signs(Connection db) throws SQLException, InterruptedException {
        String sql = "SELECT time, user, wid, x, y, z, line_1, line_2, line_3, line_4, "
                + "line_5, line_6, line_7, line_8 FROM " + table("sign");
        try (var statement = stream(db);
                var rows = statement.executeQuery(sql)) {
            while (rows.next()) {
                Actor actor = users.get(rows.getInt(2));
                String world = worlds.get(rows.getInt(3));
                // Eight lines, most of them blank; join what's actually written.
                List<String> written = new ArrayList<>();
                // Columns 7 to 14 are line_1 to line_8 in the SELECT above.
                for (int line = 7; line <= 14; line++) {
                    String text = rows.getString(line);
                    if (text != null && !text.isBlank()) {
                        written.add(text.strip());
                    }
                }
                if (actor == null || world == null || written.isEmpty()) {
                    continue;
                }
                // Example: lines "Hello", blank and " World " are joined as "Hello | World".
                // Subject 0 marks a sign, while chat and command pass 1 and 2.
                add(new Entry.Text(Clock.fromUnixSeconds(rows.getLong(1)), actor, world,
                        rows.getInt(4), rows.getInt(5), rows.getInt(6),
                        Actions.SIGN, String.join(" | ", written)));
            }
        }
    }

    private void texts(Connection db, String table, byte subject) throws SQLException, InterruptedException {
        String sql = "SELECT time, user, wid, x, y, z, message FROM " + table(table);
        try (var statement = stream(db);
                var rows = statement.executeQuery(sql)) {
            while (rows.next()) {
                Actor actor = users.get(rows.getInt(2));
                String world = worlds.get(rows.getInt(3));
                // A null message drops the row, but an empty one is kept.
                if (actor == null || world == null || rows.getString(7) == null) {
                    continue;
                }
                add(new Entry.Text(Clock.fromUnixSeconds(rows.getLong(1)), actor, world,
                        rows.getInt(4), rows.getInt(5), rows.getInt(6),
                        subject, rows.getString(7)));
            }
        }
    }

    // ----------------------------------------------------------- translation

    /**
     * A block with its data back on: {@code minecraft:oak_door[facing=north]}.
     * Null means the material didn't survive the trip — better no entry than one
     * that can never be placed back.
     */
    String state(int materialId, byte[] packed) {
        String material = materials.get(materialId);
        if (material == null) {
            return null;
        }
        String block = key(material);
        if (packed == null || packed.length == 0) {
            return block;
        }

        // A block-data blob is a comma-separated list of ids. An id we don't
        // recognise is that state's loss, not the block's.
        List<String> states = new ArrayList<>();
        // Example: packed "12,40,x" looks up 12 and 40 and skips x. If only 12 maps, to
        // facing=north, the result is minecraft:oak_door[facing=north].
        for (String id : new String(packed, StandardCharsets.UTF_8).split(",")) {
            if (id.isBlank()) {
                continue;
            }
            try {
                String state = blockData.get(Integer.parseInt(id.strip()));
                if (state != null) {
                    states.add(state);
                }
            } catch (NumberFormatException skip) {
                // a malformed id is skipped; not worth failing the import
            }
        }
        return states.isEmpty() ? block : block + "[" + String.join(",", states) + "]";
    }

    /**
     * A single plain item of the material, serialized; null if the material isn't
     * an item.
     */
    private byte[] item(String material) {
        // computeIfAbsent stores nothing when the function returns null. A material that isn't an
        // item is therefore matched again on every row that uses it.
        return items.computeIfAbsent(material, name -> {
            Material type = Material.matchMaterial(name);
            return type != null && type.isItem() && !type.isAir()
                    ? new ItemStack(type).serializeAsBytes() : null;
        });
    }

    /**
     * CoreProtect may hold bare names (`stone`) and namespaced ones
     * (`minecraft:stone`); rows from both have to keep working.
     */
    private static String key(String material) {
        // Example: stone becomes minecraft:stone, while minecraft:stone and other namespaced names
        // stay as they are.
        return material.contains(":") ? material : "minecraft:" + material;
    }

    private static UUID uuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw.strip());
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    // -------------------------------------------------------------- plumbing

    /**
     * A cursor that reads row by row instead of holding the whole table in memory —
     * a real CoreProtect database runs into the millions of rows. MySQL's driver
     * streams only with a fetch size of {@code Integer.MIN_VALUE}.
     */
    private Statement stream(Connection db) throws SQLException {
        // While a MySQL streaming result is open, its connection can run no other query. That is
        // why every id lookup comes from maps loaded beforehand.
        Statement statement = db.createStatement(
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        // For SQLite, 1000 is a fetch-size hint.
        statement.setFetchSize(source.mysql() ? Integer.MIN_VALUE : 1000);
        return statement;
    }

    private long count(Connection db, String table) throws SQLException {
        try (var statement = db.createStatement();
                var rows = statement.executeQuery("SELECT COUNT(*) FROM " + table(table))) {
            // An empty result also counts as zero.
            return rows.next() ? rows.getLong(1) : 0;
        } catch (SQLException missing) {
            return 0; // a database without this table is not an error
        }
    }

    /**
     * Blocks the importing thread, polling every 20 ms, until the queue holds 50,000 or fewer. An
     * interrupt during the wait aborts the import.
     */
    private void add(Entry entry) throws InterruptedException {
        // Back off while the live log has work of its own; importing data must
        // never shove fresh changes out of the buffer.
        while (queue.size() > QUEUE_ROOM) {
            TimeUnit.MILLISECONDS.sleep(20);
        }
        queue.add(entry);
        imported++;
        // Progress is logged at most once every 10 seconds, and only when an entry is added.
        if (System.nanoTime() - lastReport > TimeUnit.SECONDS.toNanos(10)) {
            lastReport = System.nanoTime();
            logger.info("Imported " + String.format("%,d", imported)
                    + " of " + String.format("%,d", total) + " changes from CoreProtect...");
        }
    }
}
