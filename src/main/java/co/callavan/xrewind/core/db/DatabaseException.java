package co.callavan.xrewind.core.db;

/** A database could not be opened or its schema brought up to date. */
public final class DatabaseException extends Exception {
    /**
     * The cause keeps the underlying SQL or IO failure for the log.
     */
    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatabaseException(String message) {
        super(message);
    }
}
