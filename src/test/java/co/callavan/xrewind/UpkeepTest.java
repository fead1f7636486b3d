/*
 * Tests /xrewind purge, the daily purge and /xrewind import coreprotect against SQLite, and
 * provides the SQL helpers that MySqlTest uses too. sql runs statements in order on one
 * connection, insert builds a parameterised row, and aged and coreProtect build the statement
 * lists. oldAndNewRows logs a join and a break, then adds copies of them three days older, so
 * every purge has exactly 2 old rows to delete. The import test builds CoreProtect's config and
 * database.db before importing, and the failure test installs a trigger first.
 */
package co.callavan.xrewind;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** /xrewind purge, the daily purge, and /xrewind import coreprotect from CoreProtect's SQLite file. */
class UpkeepTest extends ServerTest {

    /** A statement, with the values for its ?s. */
    record Sql(String text, Object... values) {}

    /**
     * Each statement is prepared, bound from index 1 and closed in turn. With JDBC's default
     * auto-commit, a failing statement stops the rest while the earlier ones stay.
     */
    static void sql(String url, Sql... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, "root", "")) {
            for (Sql sql : statements) {
                try (PreparedStatement statement = connection.prepareStatement(sql.text())) {
                    for (int i = 0; i < sql.values().length; i++) {
                        statement.setObject(i + 1, sql.values()[i]);
                    }
                    statement.execute();
                }
            }
        }
    }

    /** One row into {@code table}. */
    static Sql insert(String table, Object... row) {
        // For example, three values give "INSERT INTO t VALUES (?, ?, ?)", so values must follow
        // the table's column order.
        return new Sql("INSERT INTO " + table + " VALUES (" + String.join(", ", Collections.nCopies(row.length, "?")) + ")", row);
    }

    /** Copies of every block and session row, three days older. */
    static Sql[] aged(String p) {
        // 259200 seconds is three days, subtracted from time; it puts the copies past a t:2d purge
        // but inside a t:10d lookup.
        int age = 259200;
        return new Sql[] {
                new Sql("INSERT INTO " + p + "block (time, user, world, x, y, z, action, old_state, new_state)"
                        + " SELECT time - ?, user, world, x, y, z + ?, action, old_state, new_state FROM " + p + "block", age, 5),
                new Sql("INSERT INTO " + p + "session (time, user, world, x, y, z, action)"
                        + " SELECT time - ?, user, world, x, y, z, action FROM " + p + "session", age)};
    }

    /** CoreProtect's tables, only the columns the importer reads, with one change of each kind an hour ago. */
    static Sql[] coreProtect(String p, String userKey) {
        // The leading columns shared by every per-change table; each insert below starts with them
        // in this order.
        String at = "time INT, user INT, wid INT, x INT, y INT, z INT, ";
        // One hour ago, in Unix seconds, inside the t:2h lookups.
        long then = System.currentTimeMillis() / 1000 - 3600;
        return new Sql[] {
                new Sql("CREATE TABLE " + p + "user (" + userKey + " INT PRIMARY KEY, user VARCHAR(100), uuid VARCHAR(64))"),
                new Sql("CREATE TABLE " + p + "world (id INT, world VARCHAR(255))"),
                new Sql("CREATE TABLE " + p + "material_map (id INT, material VARCHAR(255))"),
                new Sql("CREATE TABLE " + p + "blockdata_map (id INT, data VARCHAR(255))"),
                new Sql("CREATE TABLE " + p + "entity_map (id INT, entity VARCHAR(255))"),
                new Sql("CREATE TABLE " + p + "block (" + at + "type INT, blockdata BLOB, action INT, rolled_back INT)"),
                new Sql("CREATE TABLE " + p + "container (" + at + "type INT, amount INT, action INT, rolled_back INT)"),
                new Sql("CREATE TABLE " + p + "session (" + at + "action INT)"),
                new Sql("CREATE TABLE " + p + "sign (" + at + "line_1 VARCHAR(100), line_2 VARCHAR(100), line_3 VARCHAR(100),"
                        + " line_4 VARCHAR(100), line_5 VARCHAR(100), line_6 VARCHAR(100), line_7 VARCHAR(100),"
                        + " line_8 VARCHAR(100))"),
                new Sql("CREATE TABLE " + p + "chat (" + at + "message VARCHAR(1000))"),
                new Sql("CREATE TABLE " + p + "command (" + at + "message VARCHAR(1000))"),
                insert(p + "user", 1, "Alex", "8667ba71-b85a-4004-af54-457a9734eed7"),
                insert(p + "world", 1, "world"),
                insert(p + "material_map", 1, "minecraft:stone"),
                insert(p + "material_map", 2, "oak_stairs"),
                insert(p + "material_map", 3, "diamond"),
                insert(p + "blockdata_map", 1, "facing=east"),
                insert(p + "entity_map", 1, "minecraft:zombie"),
                insert(p + "block", then, 1, 1, 10, 64, 10, 1, null, 0, 0),
                insert(p + "block", then, 1, 1, 11, 64, 10, 2, new byte[] {'1'}, 1, 0),
                insert(p + "block", then, 1, 1, 12, 64, 10, 1, null, 3, 0),
                insert(p + "container", then, 1, 1, 13, 64, 10, 3, 5, 1, 0),
                insert(p + "session", then, 1, 1, 0, 64, 0, 1),
                insert(p + "sign", then, 1, 1, 14, 64, 10, "Hello", "", " World ", null, null, null, null, null),
                insert(p + "chat", then, 1, 1, 0, 64, 0, "hi all"),
                insert(p + "command", then, 1, 1, 0, 64, 0, "/spawn")};
    }

    /** CoreProtect's config.yml and SQLite file, with {@link #coreProtect}'s rows. */
    private void coreProtectFile() throws Exception {
        Path coreprotect = Files.createDirectories(folder.resolve("plugins/CoreProtect"));
        // With use-mysql false, the import reads database.db next to this config, whose tables
        // start with co_.
        Files.writeString(coreprotect.resolve("config.yml"), "use-mysql: false\ntable-prefix: co_\n");
        sql("jdbc:sqlite:" + coreprotect.resolve("database.db"), coreProtect("co_", "id"));
    }

    /** Steve's join and break, saved, then copies of them three days old. */
    private void oldAndNewRows() throws SQLException {
        run("set 1 64 1 stone", "join Steve", "break Steve 1 64 1", "xr lookup r:#global t:1h");
        await("Steve broke stone at 1 64 1");
        sql(history(), aged("xrewind_"));
    }

    @Test
    void purgeDeletesWhatIsOlder() throws Exception {
        start();
        oldAndNewRows();
        // t:1h is refused because a purge must reach at least a day back, and a bare purge prints
        // the usage.
        run("xr purge t:1h", "xr purge");
        await("Purge history at least a day old: t:1d or more.");
        await("Usage: /xrewind purge t:<time>");
        run("xr purge t:2d");
        // Only the 2 copies aged three days are older than 2d, leaving 2 rows for the 10d lookup.
        await("Purged 2 changes older than 2d.");
        run("xr lookup r:#global t:10d a:block,session");
        await("Lookup: 2 changes");
    }

    @Test
    void dailyPurgeFollowsKeepDays() throws Exception {
        // With keep-days 0, the advance below purges nothing and all 4 rows remain; after
        // keep-days is changed to 2 and reloaded, the next advance removes the 2 old copies.
        config("keep-days: 30", "keep-days: 0");
        start();
        oldAndNewRows();
        run("advance 301", "xr lookup r:#global t:10d a:block,session");
        await("Lookup: 4 changes");
        config("keep-days: 0", "keep-days: 2");
        run("xr reload", "advance 301");
        await("Purged 2 changes older than 2 days.");
    }

    @Test
    void importsCoreProtectOnce() throws Exception {
        start();
        // With no source it prints the usage; with coreprotect but no CoreProtect config yet, it
        // reports the missing file.
        run("xr import");
        await("Usage: /xrewind import coreprotect [#again]");
        run("xr import coreprotect");
        await("Couldn't read CoreProtect's history: there's no plugins/CoreProtect/config.yml.");

        coreProtectFile();
        run("xr import coreprotect");
        await("Imported 8 changes from CoreProtect");
        run("xr lookup r:#global t:2h");
        for (String line : new String[] {"Alex broke stone at 10 64 10", "Alex placed oak_stairs at 11 64 10",
                "Alex killed zombie at 12 64 10", "Alex added 5 diamond at 13 64 10"}) {
            await(line);
        }
        run("xr lookup r:#global t:2h a:sign,chat,command,session");
        for (String line : new String[] {"Alex wrote Hello | World at 14", "Alex joined", "Alex said hi all",
                "Alex ran /spawn"}) {
            await(line);
        }
        // A plain repeat is refused; a player with op who adds #again imports the same 8 changes
        // again.
        run("xr import coreprotect");
        await("CoreProtect's history was already imported");
        run("join Steve", "op Steve", "as Steve xr import coreprotect #again");
        await("[to Steve] » Imported 8 changes from CoreProtect");
    }

    @Test
    void importTheWriterCantSaveFails() throws Exception {
        start();
        coreProtectFile();
        // The trigger aborts every insert into xrewind_block, so the import reads CoreProtect but
        // can't save.
        sql(history(), new Sql("CREATE TRIGGER refuse BEFORE INSERT ON xrewind_block BEGIN SELECT RAISE(ABORT, 'refused'); END"));
        run("xr import coreprotect");
        await("Couldn't read CoreProtect's history: what was imported couldn't be saved: couldn't save ");
        run("xr import coreprotect");
        // The failed import is still recorded as started partway, so a plain repeat is refused.
        await("CoreProtect's history was already imported (partway, ");
    }
}
