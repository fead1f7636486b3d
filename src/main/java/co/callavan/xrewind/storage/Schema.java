package co.callavan.xrewind.storage;

import co.callavan.xrewind.core.db.SchemaStep;

import java.util.List;

/**
 * The history database tables:
 *
 * <ul>
 *   <li>{@code user} maps a player uuid and name to a user id.</li>
 *   <li>{@code world} maps a world name to a world id.</li>
 *   <li>{@code state} maps a block state string to a state id.</li>
 *   <li>{@code item} maps item data to an item id.</li>
 *   <li>{@code block} records block actions.</li>
 *   <li>{@code container} records container actions.</li>
 *   <li>{@code entity} records entity actions.</li>
 *   <li>{@code text} records text messages.</li>
 *   <li>{@code session} records session actions.</li>
 * </ul>
 *
 * <p>{@code block}, {@code container}, {@code entity}, {@code text}, and {@code session} are indexed for
 * user and time based lookups.
 */
public final class Schema {

    private Schema() {
    }

    /**
     * Every time column is an INT holding a Clock value, seconds counted from Clock.EPOCH, so it
     * must stay within int range.
     */
    public static final List<SchemaStep> STEPS = List.of(
            SchemaStep.of(1, "the first tables",
                    // A UUID is stored as its two 64-bit halves.
                    "CREATE TABLE {p}user (id INTEGER PRIMARY KEY, uuid_most BIGINT, uuid_least BIGINT,"
                            + " name VARCHAR(64) NOT NULL){table}",
                    "CREATE TABLE {p}world (id INTEGER PRIMARY KEY, name VARCHAR(255) NOT NULL){table}",
                    // A state row is stored as text.
                    "CREATE TABLE {p}state (id INTEGER PRIMARY KEY, data TEXT NOT NULL){table}",
                    // An item row keeps its data together with a 64-bit hash.
                    "CREATE TABLE {p}item (id INTEGER PRIMARY KEY, hash BIGINT NOT NULL, data {blob} NOT NULL){table}",
                    "CREATE TABLE {p}block (id {rowid}, time INT NOT NULL, user INT NOT NULL,"
                            + " world SMALLINT NOT NULL, x INT NOT NULL, y SMALLINT NOT NULL, z INT NOT NULL,"
                            + " action TINYINT NOT NULL, old_state INT NOT NULL, new_state INT NOT NULL,"
                            + " extra INT, rolled_back TINYINT NOT NULL DEFAULT 0){table}",
                    "CREATE INDEX {p}block_place ON {p}block (world, x, z, time)",
                    "CREATE INDEX {p}block_user ON {p}block (user, time)",
                    "CREATE INDEX {p}block_time ON {p}block (time)",
                    "CREATE TABLE {p}container (id {rowid}, time INT NOT NULL, user INT NOT NULL,"
                            + " world SMALLINT NOT NULL, x INT NOT NULL, y SMALLINT NOT NULL, z INT NOT NULL,"
                            + " action TINYINT NOT NULL, material INT NOT NULL, item INT NOT NULL,"
                            + " amount INT NOT NULL, rolled_back TINYINT NOT NULL DEFAULT 0){table}",
                    "CREATE INDEX {p}container_place ON {p}container (world, x, z, time)",
                    "CREATE INDEX {p}container_user ON {p}container (user, time)",
                    "CREATE INDEX {p}container_time ON {p}container (time)",
                    "CREATE TABLE {p}entity (id {rowid}, time INT NOT NULL, user INT NOT NULL,"
                            + " world SMALLINT NOT NULL, x INT NOT NULL, y SMALLINT NOT NULL, z INT NOT NULL,"
                            + " action TINYINT NOT NULL, type INT NOT NULL, extra INT,"
                            + " rolled_back TINYINT NOT NULL DEFAULT 0){table}",
                    "CREATE INDEX {p}entity_place ON {p}entity (world, x, z, time)",
                    "CREATE INDEX {p}entity_user ON {p}entity (user, time)",
                    "CREATE INDEX {p}entity_time ON {p}entity (time)",
                    "CREATE TABLE {p}text (id {rowid}, time INT NOT NULL, user INT NOT NULL,"
                            + " world SMALLINT NOT NULL, x INT NOT NULL, y SMALLINT NOT NULL, z INT NOT NULL,"
                            + " kind TINYINT NOT NULL, message TEXT NOT NULL){table}",
                    "CREATE INDEX {p}text_user ON {p}text (user, time)",
                    "CREATE INDEX {p}text_time ON {p}text (time)",
                    "CREATE TABLE {p}session (id {rowid}, time INT NOT NULL, user INT NOT NULL,"
                            + " world SMALLINT NOT NULL, x INT NOT NULL, y SMALLINT NOT NULL, z INT NOT NULL,"
                            + " action TINYINT NOT NULL){table}",
                    "CREATE INDEX {p}session_user ON {p}session (user, time)",
                    "CREATE INDEX {p}session_time ON {p}session (time)"));
}
