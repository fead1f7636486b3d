/*
 * Holds what Database.open reads: the type picks its SQLite or MySQL branch, the prefix is checked
 * there against letters, digits and _, and the MySQL details are read only on the MYSQL branch.
 */
package co.callavan.xrewind.core.db;

import co.callavan.xrewind.core.config.Comment;
import co.callavan.xrewind.core.config.Range;

/**
 * Where a plugin's data lives, and how: SQLite or MySQL.
 */
public record StorageSettings(
        @Comment({
                "sqlite keeps everything in one file in the plugin's folder, with nothing to set up.",
                "mysql (or MariaDB) is for networks, or servers with a lot of history."
        })
        Type type,
        @Comment("Put in front of every table's name, so plugins and servers can share one database.")
        String tablePrefix,
        @Comment("Only for type: mysql.")
        MySql mysql
) {
    // Database.open switches over both values with no default, so a new value won't compile until
    // that switch has a branch for it.
    public enum Type {
        SQLITE, MYSQL
    }

    /**
     * @param properties settings appended to the JDBC url, as in {@code useSSL=true&serverTimezone=UTC}.
     */
    public record MySql(
            String host,
            @Range(min = 1, max = 65535) int port,
            String database,
            String username,
            String password,
            @Comment("Extra connection settings, as in a JDBC URL: useSSL=true&serverTimezone=UTC.")
            String properties) {
    }

    // The prefix isn't checked here; a bad one fails later in Database.open.
    public static StorageSettings defaults(String tablePrefix) {
        return new StorageSettings(Type.SQLITE, tablePrefix,
                new MySql("localhost", 3306, "minecraft", "minecraft", "", ""));
    }
}
