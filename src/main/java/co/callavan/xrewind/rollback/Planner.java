package co.callavan.xrewind.rollback;

import co.callavan.xrewind.log.Actions;
import co.callavan.xrewind.log.Contents;
import co.callavan.xrewind.query.Formats;
import co.callavan.xrewind.query.Row;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/**
 * Picks each site's target state out of a selection, and reads it back into a {@link BlockData}.
 */
public final class Planner {

    /**
     * Key of one site: world, x, y, z.
     *
     * @param world the world name
     * @param x     the x block coordinate
     * @param y     the y block coordinate
     * @param z     the z block coordinate
     */
    private record Spot(String world, int x, int y, int z) { }

    /**
     * What one site restores to, and the rows behind it.
     *
     * @param state    the target state string
     * @param contents the block-entity contents to re-apply, or null
     * @param ids      the log rows behind this site
     */
    private record Target(String state, byte[] contents, List<Long> ids) { }

    /**
     * Item rows at one site collapse by their serialized item.
     *
     * @param spot the site
     * @param item the serialized item
     */
    private record Stack(Spot spot, ByteBuffer item) { }

    private Planner() { }

    /**
     * Builds a plan.
     *
     * @param rows         block rows, oldest first
     * @param itemRows     item rows, oldest first
     * @param rollForward  true for a restore, false for a rollback
     * @return the plan, with {@code markRolledBack} set accordingly and skips counted
     */
    public static Plan plan(List<Row> rows, List<Row> itemRows, boolean rollForward) {
        // The linked map keeps sites in the order their first row appears.
        Map<Spot, Target> targets = new LinkedHashMap<>();
        for (Row row : rows) {
            Spot spot = new Spot(row.world(), row.x(), row.y(), row.z());
            Target existing = targets.get(spot);
            // The ids list is shared with any earlier Target, so ids accumulate in place even when
            // no new Target is stored.
            List<Long> ids = existing == null ? new ArrayList<>() : existing.ids();
            ids.add(row.id());
            // Rows come oldest first, so the last put leaves the newest after state; a restore
            // re-applies no contents.
            if (rollForward) {
                // The newest after wins.
                targets.put(spot, new Target(row.after(), null, ids));
            } else if (existing == null) {
                // The oldest before ever seen: the state before the whole run.
                targets.put(spot, new Target(
                        row.before(),
                        row.action() == Actions.BREAK ? row.extra() : null,
                        ids));
            }
        }
        // Each distinct state string is parsed once. A null result stores no entry, so an
        // unreadable string is parsed again for every site that uses it.
        Map<String, BlockData> cache = new HashMap<>();
        List<Plan.Change> changes = new ArrayList<>(targets.size());
        int skipped = 0;
        for (var entry : targets.entrySet()) {
            BlockData block = cache.computeIfAbsent(entry.getValue().state(), Planner::read);
            if (block == null) {
                // Skips are counted per site, not per row.
                skipped++;
                continue;
            }
            Spot spot = entry.getKey();
            changes.add(Plan.Change.block(spot.world(), spot.x(), spot.y(), spot.z(), block,
                    Contents.read(entry.getValue().contents()), ids(entry.getValue().ids())));
        }
        // Items net per stack; a rollback reverses each row's direction, a restore keeps it.
        Map<Stack, Integer> net = new LinkedHashMap<>();
        Map<Stack, List<Long>> ids = new HashMap<>();
        for (Row row : itemRows) {
            // Action 1 counts as adding and any other action as removing. Rows of +5 and -3 net +2
            // for a restore and -2 for a rollback.
            int signed = row.action() == Actions.ADD ? row.amount() : -row.amount();
            Stack stack = new Stack(
                    new Spot(row.world(), row.x(), row.y(), row.z()), ByteBuffer.wrap(row.extra()));
            net.merge(stack, rollForward ? signed : -signed, Integer::sum);
            ids.computeIfAbsent(stack, s -> new ArrayList<>()).add(row.id());
        }
        for (var entry : net.entrySet()) {
            // Net zero writes nothing, but the change still carries its row ids.
            if (entry.getValue() == 0) {
                changes.add(Plan.Change.items(entry.getKey().spot().world(), entry.getKey().spot().x(), entry.getKey().spot().y(), entry.getKey().spot().z(),
                        null, 0, ids(ids.get(entry.getKey()))));
                continue;
            }
            ItemStack item;
            try {
                // Deserialization happens only for non-zero nets, so a net-zero stack is never
                // skipped as unreadable.
                item = ItemStack.deserializeBytes(entry.getKey().item().array());
            } catch (RuntimeException bad) {
                skipped++; // a stack the running version cannot read is skipped
                continue;
            }
            Spot spot = entry.getKey().spot();
            changes.add(Plan.Change.items(spot.world(), spot.x(), spot.y(), spot.z(), item,
                    entry.getValue(), ids(ids.get(entry.getKey()))));
        }
        // markRolledBack is true only for a rollback.
        return new Plan(rollForward ? Plan.Kind.RESTORE : Plan.Kind.ROLLBACK, changes, !rollForward, skipped);
    }

    /**
     * Unboxes a list of ids into a primitive array.
     *
     * @param ids the boxed ids
     * @return the primitive array
     */
    private static long[] ids(List<Long> ids) {
        return ids.stream().mapToLong(Long::longValue).toArray();
    }

    /**
     * Reads a state into data without a Block, so planning never needs to be on a region thread.
     *
     * @param state a full state string ({@code minecraft:oak_stairs[facing=west]})
     * @return the parsed data, or null when the server cannot read it
     */
    static BlockData read(String state) {
        try {
            // Throws IllegalArgumentException when the string cannot be parsed.
            return Bukkit.createBlockData(state);
        } catch (IllegalArgumentException unreadable) {
            // Fall back to the material's default state when only the properties cannot be read.
            Material material = Material.matchMaterial(Formats.name(state));
            // Null when the name matches no material or a material that is not a block.
            return material == null || !material.isBlock() ? null : material.createBlockData();
        }
    }
}
