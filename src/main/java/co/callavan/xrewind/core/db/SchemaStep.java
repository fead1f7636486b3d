package co.callavan.xrewind.core.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One step forward of {@link Database#migrate}. Steps are numbered from 1.
 */
public record SchemaStep(int version, String description, Work work) {
    @FunctionalInterface
    public interface Work {
        void run(Connection connection, Database database) throws SQLException;
    }

    /**
     * Only MySQL errors are skipped. SQLite rolls back the whole step, DDL included, so a rerun
     * there starts clean.
     */
    private static boolean alreadyThere(Database database, SQLException e) {
        return database.dialect() == Dialect.MYSQL
                // ER_TABLE_EXISTS_ERROR, ER_DUP_KEYNAME
                && (e.getErrorCode() == 1050 || e.getErrorCode() == 1061);
    }

    /**
     * A step that runs the statements in order. On MySQL, a table or index that already exists is
     * skipped, so a step that only partly ran can be run again.
     *
     * @param statements {@code {p}}, {@code {rowid}}, {@code {blob}} and {@code {table}} are expanded in each
     */
    public static SchemaStep of(int version, String description, String... statements) {
        // Templates are expanded when the step runs, against the database it runs on, so one step
        // serves both dialects.
        return new SchemaStep(version, description, (connection, database) -> {
            try (Statement statement = connection.createStatement()) {
                for (String sql : statements) {
                    try {
                        // One Statement is reused for each statement in turn.
                        statement.execute(database.sql(sql));
                    } catch (SQLException e) {
                        if (!alreadyThere(database, e)) {
                            throw e;
                        }
                        // already applied
                    }
                }
            }
        });
    }
}
