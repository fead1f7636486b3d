package co.callavan.xrewind.core.db;

/**
 * The SQL that differs between the two engines.
 */
public enum Dialect {
    /**
     * INTEGER PRIMARY KEY makes the column SQLite's rowid, so ids are filled in without
     * AUTO_INCREMENT.
     */
    SQLITE(
            "INTEGER PRIMARY KEY",
            "BLOB",
            "INSERT OR IGNORE",
            ""
    ),
    /**
     * The table options begin with a space, as {table} is placed right after a CREATE TABLE's
     * closing parenthesis.
     */
    MYSQL(
            "BIGINT PRIMARY KEY AUTO_INCREMENT",
            "MEDIUMBLOB",   // up to 16 MB
            "INSERT IGNORE",
            " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
    );

    private final String rowId;
    private final String blob;
    private final String insertIgnore;
    private final String tableOptions;

    Dialect(String rowId, String blob, String insertIgnore, String tableOptions) {
        this.rowId = rowId;
        this.blob = blob;
        this.insertIgnore = insertIgnore;
        this.tableOptions = tableOptions;
    }

    /** The options after a CREATE TABLE. The {@code {table}} in {@link Database#sql}. */
    public String tableOptions() {
        return tableOptions;
    }

    /** The column type for an auto-incrementing id. The {@code {rowid}} in {@link Database#sql}. */
    public String rowId() {
        return rowId;
    }

    /** The column type for binary data. The {@code {blob}} in {@link Database#sql}. */
    public String blob() {
        return blob;
    }

    /** An insert that skips rows with a duplicate key instead of failing. */
    public String insertIgnore() {
        return insertIgnore;
    }
}
