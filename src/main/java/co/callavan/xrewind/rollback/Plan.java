package co.callavan.xrewind.rollback;

import co.callavan.xrewind.log.Contents;

import java.util.List;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/**
 * Everything a rollback/restore/undo will write, decided before the first block changes.
 *
 * <p>For a rollback, a site's target is the oldest selected row's {@code before} state.
 */
public record Plan(Kind kind, List<Change> changes, boolean markRolledBack, int skipped) {

    /**
     * What the operation does.
     */
    public enum Kind {
        /**
         * The planner produces only ROLLBACK and RESTORE; UNDO plans are built elsewhere.
         */
        ROLLBACK,
        RESTORE,
        UNDO,
    }

    /**
     * One planned write, which is one block OR one container's items, never both.
     *
     * @param world    the world name
     * @param x        the x block coordinate
     * @param y        the y block coordinate
     * @param z        the z block coordinate
     * @param target   the state to restore (block changes), or {@code null} for item changes
     * @param contents block-entity contents to re-apply (block changes)
     * @param item     the item to give or take (item changes)
     * @param delta    signed amount: positive gives, negative takes
     * @param ids      the log rows this change came from
     */
    public record Change(
            String world,
            int x,
            int y,
            int z,
            BlockData target,
            Contents contents,
            ItemStack item,
            int delta,
            long[] ids
    ) {

        /**
         * Plans a block restore.
         *
         * @param world    the world
         * @param x        the x coordinate
         * @param y        the y coordinate
         * @param z        the z coordinate
         * @param target   the state to restore
         * @param contents the block-entity contents to re-apply
         * @param ids      the contributing log rows
         * @return the planned change
         */
        public static Change block(
                String world, int x, int y, int z, BlockData target,
                Contents contents, long[] ids
        ) {
            // Block changes always carry a non-null target; a null target would make isItems()
            // treat the change as an item change.
            return new Change(world, x, y, z, target, contents, null, 0, ids);
        }

        /**
         * Plans an item change.
         *
         * @param world the world
         * @param x     the x coordinate
         * @param y     the y coordinate
         * @param z     the z coordinate
         * @param item  the item stack
         * @param delta signed amount: positive gives, negative takes
         * @param ids   the contributing log rows
         * @return the planned change
         */
        public static Change items(
                String world, int x, int y, int z, ItemStack item, int delta,
                long[] ids
        ) {
            // Both target and contents are null here. A net-zero change also has a null item and a
            // delta of 0, and carries only its row ids.
            return new Change(world, x, y, z, null, null, item, delta, ids);
        }

        /**
         * @return whether this is an item change rather than a block change
         */
        public boolean isItems() {
            // The kind is decided by target alone; item and delta are not consulted.
            return target == null;
        }
    }
}
