package co.callavan.xrewind.core.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

/**
 * A SQL database, either {@link Dialect#SQLITE SQLite}, kept in one file inside the plugin's folder,
 * or {@link Dialect#MYSQL MySQL}. Each {@link #connect} opens a new connection.
 *
 * <p>Migrations belong to the plugin and are run with {@link #migrate}.
 */
public final class Database {
    private static final String SQLITE_DRIVER = "org.sqlite.JDBC";
    private static final String MYSQL_DRIVER = "com.mysql.cj.jdbc.Driver";

    private final Dialect dialect;
    private final String url;
    private final Properties properties;
    private final String prefix;
    private final String description;

    private Database(Dialect dialect, String url, Properties properties, String prefix, String description) {
        this.dialect = dialect;
        this.url = url;
        this.properties = properties;
        this.prefix = prefix;
        this.description = description;
    }

    /**
     * Opens the database named in {@code settings}. SQLite's file lives at {@code sqliteFile}, its
     * folder made if need be.
     */
    public static Database open(StorageSettings settings, Path sqliteFile) throws DatabaseException {
        String prefix = settings.tablePrefix();
        // The prefix is pasted straight into SQL by table() and sql(), so only letters, digits and
        // _ are let through. An empty prefix matches too.
        if (!prefix.matches("[A-Za-z0-9_]*")) {
            throw new DatabaseException("storage.table-prefix can only use letters, digits and _.");
        }
        // A switch expression on the enum has no default, so a new Type won't compile until it
        // gets a case here.
        Database db = switch (settings.type()) {
            case SQLITE -> sqlite(sqliteFile, prefix);
            case MYSQL -> mysql(settings.mysql(), prefix);
        };
        // connects once now, so a bad setting is reported when opening
        try (Connection connection = db.connect()) {
            // WAL mode is stored in the file and only needs setting once, here. busy_timeout and
            // synchronous apply to one connection, so connect() sets them each time.
            if (db.dialect == Dialect.SQLITE) {
                try (Statement statement = connection.createStatement()) {
                    // freed pages can be given back a few at a time
                    statement.execute("PRAGMA auto_vacuum=INCREMENTAL");
                    // readers don't wait for the writer, or the other way around
                    statement.execute("PRAGMA journal_mode=WAL");
                }
            }
        } catch (SQLException e) {
            throw new DatabaseException("Couldn't connect to " + db.description + ": " + e.getMessage(), e);
        }
        return db;
    }

    private static Database sqlite(Path file, String prefix) throws DatabaseException {
        load(SQLITE_DRIVER, "SQLite");
        try {
            // The path is made absolute first, because a bare file name has no parent and
            // getParent() would give null.
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new DatabaseException("Couldn't make the folder for " + file + ": " + e.getMessage(), e);
        }
        return new Database(Dialect.SQLITE, "jdbc:sqlite:" + file.toAbsolutePath(), new Properties(),
                prefix, "the SQLite database " + file.getFileName());
    }

    private static Database mysql(StorageSettings.MySql mysqlSettings, String prefix) throws DatabaseException {
        load(MYSQL_DRIVER, "MySQL");
        // The user's extra settings go after the fixed ones. rewriteBatchedStatements lets the
        // driver send a batch of inserts as one multi-row statement.
        String url = "jdbc:mysql://" + mysqlSettings.host() + ":" + mysqlSettings.port() + "/" + mysqlSettings.database()
                + "?rewriteBatchedStatements=true&characterEncoding=utf8"
                + (mysqlSettings.properties().isBlank() ? "" : "&" + mysqlSettings.properties().strip());
        Properties properties = new Properties();
        // The user and password go in Properties, not the URL, so characters such as & or @ in
        // them need no escaping.
        properties.setProperty("user", mysqlSettings.username());
        properties.setProperty("password", mysqlSettings.password());
        // timeouts, unless the extra settings already give their own
        defaultTo(properties, mysqlSettings.properties(), "connectTimeout", "10000");
        defaultTo(properties, mysqlSettings.properties(), "socketTimeout", "300000");
        return new Database(Dialect.MYSQL, url, properties, prefix,
                "MySQL at " + mysqlSettings.host() + ":" + mysqlSettings.port() + "/" + mysqlSettings.database());
    }

    /**
     * Puts in {@code key=value}, only if the extra settings don't already name it.
     */
    static void defaultTo(Properties properties, String existing, String key, String value) {
        // Each &-separated entry is checked for "key=" at its start, ignoring case. For example,
        // "useSSL=true&ConnectTimeout=5000" keeps 5000 for connectTimeout. An empty string splits
        // to one empty entry, so the default is set.
        for (String entry : existing.split("&")) {
            if (entry.strip().regionMatches(true, 0, key + "=", 0, key.length() + 1)) {
                return;
            }
        }
        properties.setProperty(key, value);
    }

    private static void load(String className, String driverName) throws DatabaseException {
        try {
            // Loading the class registers the driver with DriverManager, which getConnection
            // needs.
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new DatabaseException("This server doesn't include the " + driverName
                    + " driver; Paper and Folia do.", e);
        }
    }

    public Dialect dialect() {
        return dialect;
    }

    /** Where the database is, in words for a person. */
    public String description() {
        return description;
    }

    /** The table's name with the prefix. */
    public String table(String name) {
        return prefix + name;
    }

    /**
     * {@code sql} with {@code {p}} (the prefix), {@code {rowid}} (the dialect's auto-increment
     * primary key), {@code {blob}} and {@code {table}} filled in. {@code {table}} is the dialect's
     * options after a CREATE TABLE, and is blank in SQLite.
     */
    public String sql(String template) {
        return template.replace("{p}", prefix)
                .replace("{rowid}", dialect.rowId())
                .replace("{blob}", dialect.blob())
                .replace("{table}", dialect.tableOptions());
    }

    /** A new connection. Close it when done. */
    public Connection connect() throws SQLException {
        // The caller owns the connection and must close it.
        Connection connection = DriverManager.getConnection(url, properties);
        if (dialect == Dialect.SQLITE) {
            try (Statement statement = connection.createStatement()) {
                // waits up to 5 seconds for a lock instead of failing at once
                statement.execute("PRAGMA busy_timeout=5000");
                statement.execute("PRAGMA synchronous=NORMAL");
            } catch (SQLException e) {
                connection.close();
                throw e;
            }
        }
        return connection;
    }

    /**
     * Brings the database up to the latest of {@code steps}, and returns that version.
     *
     * <p>Steps must be numbered 1, 2, 3... Each runs in one transaction. A database made by a
     * newer version is refused.
     */
    public int migrate(List<SchemaStep> steps) throws DatabaseException {
        // The numbering is checked before the database is touched. An empty list gives latest 0.
        int latest = 0;
        for (SchemaStep step : steps) {
            if (step.version() != latest + 1) {
                throw new IllegalArgumentException("Schema steps must be numbered 1, 2, 3...; found "
                        + step.version() + " after " + latest);
            }
            latest = step.version();
        }
        try (Connection connection = connect()) {
            // holds the schema version
            try (Statement statement = connection.createStatement()) {
                // {table} makes the MySQL table InnoDB with utf8mb4. This runs before the step
                // transactions, so it is never rolled back.
                statement.execute(sql("CREATE TABLE IF NOT EXISTS {p}meta (name VARCHAR(64) PRIMARY KEY,"
                        + " value VARCHAR(255) NOT NULL){table}"));
            }
            // A missing schema row reads as 0, a fresh database.
            int schemaVersion = schemaVersion(connection);
            if (schemaVersion > latest) {
                throw new DatabaseException(description + " was made by a newer version (schema "
                        + schemaVersion + ", this one knows up to " + latest + "). Update the plugin,"
                        + " or point it at another database.");
            }
            // Step v sits at index v-1, so the steps after schema n start at index n. For example,
            // at schema 2 of 5 this runs indices 2 to 4, which are steps 3, 4 and 5.
            for (SchemaStep step : steps.subList(schemaVersion, latest)) {
                // The step and its version bump commit together, so a failure leaves the version
                // at the last step that finished. MySQL commits DDL implicitly, so a rollback
                // there can't undo a CREATE.
                connection.setAutoCommit(false);
                try {
                    step.work().run(connection, this);
                    setSchemaVersion(connection, step.version());
                    connection.commit();
                } catch (SQLException | RuntimeException e) {
                    connection.rollback();
                    throw new DatabaseException("Couldn't update " + description + " to schema "
                            + step.version() + " (" + step.description() + "): " + e.getMessage(), e);
                } finally {
                    connection.setAutoCommit(true);
                }
            }
            // This returns latest even when no step had to run.
            return latest;
        } catch (SQLException e) {
            throw new DatabaseException("Couldn't read " + description + ": " + e.getMessage(), e);
        }
    }

    private int schemaVersion(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                sql("SELECT value FROM {p}meta WHERE name = 'schema'"));
             ResultSet set = statement.executeQuery()) {
            return set.next() ? Integer.parseInt(set.getString(1)) : 0;
        }
    }

    /**
     * An update is tried first, then an insert, which avoids a dialect-specific upsert. The insert
     * only happens when the row is missing, on the first step.
     */
    private void setSchemaVersion(Connection connection, int version) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                sql("UPDATE {p}meta SET value = ? WHERE name = 'schema'"))) {
            statement.setString(1, Integer.toString(version));
            if (statement.executeUpdate() > 0) {
                return;
            }
        }
        try (PreparedStatement statement = connection.prepareStatement(
                sql("INSERT INTO {p}meta (name, value) VALUES ('schema', ?)"))) {
            statement.setString(1, Integer.toString(version));
            statement.executeUpdate();
        }
    }
}
