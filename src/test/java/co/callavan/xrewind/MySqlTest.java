package co.callavan.xrewind;

import static co.callavan.xrewind.UpkeepTest.sql;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** storage.type: mysql against this machine's MariaDB, and the CoreProtect import from MySQL. */
class MySqlTest extends ServerTest {

    /**
     * The database "test" has to exist already and must accept root with an empty password, both
     * here and in UpkeepTest.sql.
     */
    static final String URL = "jdbc:mysql://127.0.0.1:3306/test";
    /** This run's own tables, dropped after. */
    final String prefix = "xrt_" + UUID.randomUUID().toString().substring(0, 8) + "_";

    @Test
    void storesLooksUpRollsBackPurgesAndImports() throws Exception {
        // Each pair swaps one default config text for this run's value, and config asserts that
        // every from-text is present, so a changed default fails here rather than silently leaving
        // SQLite in use.
        config("type: sqlite", "type: mysql", "table-prefix: xrewind_", "table-prefix: " + prefix,
                "host: localhost", "host: 127.0.0.1", "database: minecraft", "database: test",
                "username: minecraft", "username: root");
        start();
        await("Storage ready: MySQL at 127.0.0.1:3306/test, schema 1.");
        run("set 1 64 1 stone", "join Steve", "break Steve 1 64 1", "place Steve dirt 2 64 1",
                "xr lookup r:#global t:1h");
        await("Steve placed dirt at 2 64 1");
        run("xr rollback r:#global t:1h");
        await("Rolled back 2 blocks");
        run("get 1 64 1", "get 2 64 1", "xr status");
        await("[game] 1 64 1 world: minecraft:stone");
        await("[game] 2 64 1 world: minecraft:air");
        await("Storage: MySQL at 127.0.0.1:3306/test");

        // aged copies each block and session row three days back, and the join, the break and the
        // place make 3 such copies, which is why purge t:2d reports 3 while the fresh rows stay.
        sql(URL, UpkeepTest.aged(prefix));
        run("xr purge t:2d");
        await("Purged 3 changes older than 2d.");

        Path coreprotect = Files.createDirectories(folder.resolve("plugins/CoreProtect"));
        Files.writeString(coreprotect.resolve("config.yml"), "use-mysql: true\ntable-prefix: " + prefix + "co_\n"
                + "mysql-host: 127.0.0.1\nmysql-port: 3306\nmysql-database: test\nmysql-username: root\n"
                + "mysql-password: ''\n");
        // The user table's key column is named rowid here, where the SQLite import in UpkeepTest
        // uses id; the tables take the prefix plus co_, matching the table-prefix written to
        // CoreProtect's config just above.
        sql(URL, UpkeepTest.coreProtect(prefix + "co_", "rowid"));
        run("xr import coreprotect");
        await("Importing CoreProtect's history from MySQL at 127.0.0.1:3306/test");
        await("Imported 8 changes from CoreProtect");
        run("xr lookup r:#global t:2h a:kill,sign");
        await("Alex killed zombie at 12 64 10");
        await("Alex wrote Hello | World at 14 64 10");
    }

    @AfterEach
    void dropTables() throws Exception {
        // The server is stopped first, so xRewind has stopped writing before its tables are
        // dropped.
        stopServer();
        try (Connection connection = DriverManager.getConnection(URL, "root", "")) {
            List<String> tables = new ArrayList<>();
            // Table names are collected while the metadata result set is open and dropped only
            // after it has closed, each on its own connection through sql.
            try (ResultSet rows = connection.getMetaData().getTables("test", null, "%", null)) {
                while (rows.next()) {
                    // Only this run's prefix is matched, so other tables in "test" are left alone.
                    if (rows.getString("TABLE_NAME").startsWith(prefix)) {
                        tables.add(rows.getString("TABLE_NAME"));
                    }
                }
            }
            for (String table : tables) {
                sql(URL, new UpkeepTest.Sql("DROP TABLE " + table));
            }
        }
    }
}
