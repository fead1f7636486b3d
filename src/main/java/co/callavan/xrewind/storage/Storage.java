package co.callavan.xrewind.storage;

import co.callavan.xrewind.core.db.Database;
import co.callavan.xrewind.core.db.DatabaseException;
import co.callavan.xrewind.core.db.StorageSettings;
import co.callavan.xrewind.core.task.Tasks;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Owns the history database the plugin writes to.
 *
 * <p>Opening the database and running its migrations happens on an async task,
 * started by {@link #sync(StorageSettings)}. Only the newest request may replace
 * the database in use.
 */
public final class Storage {

    static final String FILE = "history.db";

    private final Tasks tasks;
    private final Logger logger;
    private final Path folder;
    /**
     * Raised by every sync, so only the open started by the newest request may install its
     * database or report its failure.
     */
    private final AtomicInteger generation = new AtomicInteger();

    private StorageSettings wanted;
    private volatile Database database;
    /** Why the newest settings couldn't be opened, for /xrewind status; null once they open. */
    private volatile String problem;

    public Storage(Tasks tasks, Logger logger, Path folder) {
        this.tasks = tasks;
        this.logger = logger;
        this.folder = folder;
    }

    /** The open database, or {@code null} until one has opened. */
    public Database database() {
        return database;
    }

    /** Why the newest storage settings couldn't be opened, or {@code null}. */
    public String problem() {
        return problem;
    }

    /**
     * Opens the database for these settings in the background; does nothing if
     * they are the settings last asked for.
     */
    public void sync(StorageSettings wanted) {
        if (wanted.equals(this.wanted)) {
            return;
        }
        this.wanted = wanted;
        // Taken before the async task starts, so any later sync makes this open stale, even one
        // already running.
        int current = this.generation.incrementAndGet();
        this.tasks.async(() -> open(wanted, current));
    }

    private void open(StorageSettings settings, int openGeneration) {
        try {
            Database database = Database.open(settings, this.folder.resolve(FILE));
            int schema = database.migrate(Schema.STEPS);
            // Checked after migrate, since a newer sync can arrive while the open and the
            // migrations are running.
            if (openGeneration != this.generation.get()) {
                return; // superseded while open and migrations are executing.
            }
            this.database = database;
            this.problem = null;
            this.logger.info("Storage ready: " + database.description() + ", schema " + schema + ".");
        } catch (DatabaseException e) {
            // A stale failure logs nothing, because newer settings are already being opened.
            if (openGeneration != this.generation.get()) {
                return;
            }
            Database database = this.database;
            this.problem = e.getMessage();
            this.logger.severe(e.getMessage());
            this.logger.severe(database != null
                    ? "Still using " + database.description() + "."
                    : "Nothing can be saved until the storage settings are fixed and xRewind is reloaded.");
            // Forget the failed settings so the same ones can be tried again.
            this.tasks.global(() -> {
                if (openGeneration == this.generation.get()) {
                    this.wanted = null;
                }
            });
        }
    }
}
