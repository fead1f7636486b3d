/*
 * Gives users, worlds, block states and item byte blobs small integer ids, so log rows can refer
 * to them by number. load reads the existing tables once to fill the maps and set each next-id
 * counter. user, world, state, name and bytes then answer from memory and queue every new or
 * renamed row. write sends the queued rows as batches on the caller's connection, and committed
 * empties the queues, so rows stay queued until it is called.
 */
package co.callavan.xrewind.log;

import co.callavan.xrewind.core.db.Database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.data.BlockData;

/** Every user, world, state and item the log has named, each kept in a table of its own. */
final class Dictionaries {
    private record Player(int id, String name) {
    }

    /**
     * Each player keeps the name last seen, which lets user notice a rename.
     */
    private final Map<UUID, Player> players = new HashMap<>();
    /**
     * Keyed by the full source name, including its leading '#'.
     */
    private final Map<String, Integer> sources = new HashMap<>();
    private final Map<String, Integer> worlds = new HashMap<>();
    private final Map<String, Integer> states = new HashMap<>();
    /**
     * Keyed by the hash of the serialized bytes, not by the bytes themselves.
     */
    private final Map<Long, Integer> items = new HashMap<>();
    private int nextItem = 1;

    /**
     * After load each counter sits one past the highest id read; user ids 1, 2 and 7 leave
     * nextUser at 8.
     */
    private int nextUser = 1;
    private int nextWorld = 1;
    private int nextState = 1;

    /**
     * Each row holds its values in the column order of the matching statement in write.
     */
    private final List<Object[]> newUsers = new ArrayList<>();
    private final List<Object[]> renamedUsers = new ArrayList<>();
    private final List<Object[]> newWorlds = new ArrayList<>();
    private final List<Object[]> newStates = new ArrayList<>();
    private final List<Object[]> newItems = new ArrayList<>();

    /** Reload what earlier sessions had already named. */
    void load(Connection connection, Database database) throws SQLException {
        try (var statement = connection.createStatement()) {
            try (var rs = statement.executeQuery(database.sql("SELECT id, uuid_most, uuid_least, name FROM {p}user"))) {
                while (rs.next()) {
                    int id = rs.getInt(1);
                    long most = rs.getLong(2);
                    // Users without a uuid are sources, not players.
                    boolean hasUuid = !rs.wasNull();
                    // wasNull only reports on the most recent getter, so the check has to come
                    // before uuid_least is read.
                    long least = rs.getLong(3);
                    if (hasUuid) {
                        players.put(new UUID(most, least), new Player(id, rs.getString(4)));
                    } else {
                        sources.put(rs.getString(4), id);
                    }
                    // Players and sources draw from this one counter, because both live in the
                    // user table.
                    nextUser = Math.max(nextUser, id + 1);
                }
            }
            try (var rs = statement.executeQuery(database.sql("SELECT id, name FROM {p}world"))) {
                while (rs.next()) {
                    worlds.put(rs.getString(2), rs.getInt(1));
                    nextWorld = Math.max(nextWorld, rs.getInt(1) + 1);
                }
            }
            try (var rs = statement.executeQuery(database.sql("SELECT id, hash FROM {p}item"))) {
                while (rs.next()) {
                    items.put(rs.getLong(2), rs.getInt(1));
                    nextItem = Math.max(nextItem, rs.getInt(1) + 1);
                }
            }
            try (var rs = statement.executeQuery(database.sql("SELECT id, data FROM {p}state"))) {
                while (rs.next()) {
                    states.put(rs.getString(2), rs.getInt(1));
                    nextState = Math.max(nextState, rs.getInt(1) + 1);
                }
            }
        }
    }

    /**
     * An actor without a uuid is looked up by name; any other actor is looked up by uuid, so a
     * renamed player keeps their id.
     */
    int user(Actor actor) {
        if (actor.uuid() == null) {
            var id = sources.get(actor.name());
            if (id == null) {
                id = nextUser++;
                sources.put(actor.name(), id);
                newUsers.add(new Object[]{id, null, null, actor.name()});
            }
            return id;
        }
        var known = players.get(actor.uuid());
        if (known == null) {
            int id = nextUser++;
            players.put(actor.uuid(), new Player(id, actor.name()));
            newUsers.add(new Object[]{id, actor.uuid().getMostSignificantBits(),
                    actor.uuid().getLeastSignificantBits(), actor.name()});
            return id;
        }
        // The id stays the same and only the new name is queued, so a player's earlier rows still
        // point to them.
        if (!known.name().equals(actor.name())) {
            players.put(actor.uuid(), new Player(known.id(), actor.name()));
            renamedUsers.add(new Object[]{actor.name(), known.id()});
        }
        return known.id();
    }

    int world(String name) {
        var known = worlds.get(name);
        if (known == null) {
            known = nextWorld++;
            worlds.put(name, known);
            newWorlds.add(new Object[]{known, name});
        }
        return known;
    }

    int state(BlockData data) {
        var serialized = data.getAsString();
        var known = states.get(serialized);
        if (known == null) {
            known = nextState++;
            states.put(serialized, known);
            newStates.add(new Object[]{known, serialized});
        }
        return known;
    }

    /** A state given by its string form rather than as block data. */
    int name(String serialized) {
        var known = states.get(serialized);
        if (known == null) {
            known = nextState++;
            states.put(serialized, known);
            newStates.add(new Object[]{known, serialized});
        }
        return known;
    }

    int bytes(byte[] data) {
        // Equal blobs hash the same, so the same item bytes are stored only once.
        long hash = hash(data);
        var known = items.get(hash);
        if (known == null) {
            known = nextItem++;
            items.put(hash, known);
            newItems.add(new Object[] {known, hash, data});
        }
        return known;
    }

    /** 64-bit FNV-1a. */
    private static long hash(byte[] data) {
        long h = 0xcbf29ce484222325L;
        // Masking with 0xff makes negative bytes hash as 128 to 255, not as sign-extended longs.
        for (var b : data) h = (h ^ (b & 0xffL)) * 0x100000001b3L;
        return h;
    }

    /** Persist whatever has been named since the last commit. */
    void write(Connection connection, Database database) throws SQLException {
        // Inserts run before renames, so a player who is added and then renamed before one commit
        // gets the insert first and the update after it.
        runBatch(connection, database.sql("INSERT INTO {p}user (id, uuid_most, uuid_least, name) VALUES (?, ?, ?, ?)"), newUsers);
        runBatch(connection, database.sql("UPDATE {p}user SET name = ? WHERE id = ?"), renamedUsers);
        runBatch(connection, database.sql("INSERT INTO {p}world (id, name) VALUES (?, ?)"), newWorlds);
        runBatch(connection, database.sql("INSERT INTO {p}state (id, data) VALUES (?, ?)"), newStates);
        runBatch(connection, database.sql("INSERT INTO {p}item (id, hash, data) VALUES (?, ?, ?)"), newItems);
    }

    /** Forget what was just written, so the next write starts empty. */
    void committed() {
        newUsers.clear();
        renamedUsers.clear();
        newWorlds.clear();
        newStates.clear();
        newItems.clear();
    }

    private static void runBatch(Connection connection, String sql, List<Object[]> rows) throws SQLException {
        // An empty queue skips preparing a statement at all.
        if (rows.isEmpty()) return;
        try (var statement = connection.prepareStatement(sql)) {
            for (var row : rows) {
                // Source users carry null in both uuid columns, and setObject passes that null
                // through to the statement.
                for (int i = 0; i < row.length; i++) statement.setObject(i + 1, row[i]);
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }
}
