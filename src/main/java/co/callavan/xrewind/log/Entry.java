package co.callavan.xrewind.log;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/** One change, in the shape the log stores it. */
public sealed interface Entry
        permits Entry.BlockChange, Entry.ImportedBlock, Entry.ImportedContainer, Entry.ContainerChange,
                Entry.Kill, Entry.Text, Entry.Session, Entry.MarkRolledBack {
    /**
     * A block changed. {@code contents} is what sat in a container or a sign before the
     * change, if anything.
     */
    record BlockChange(int time, Actor actor, String world, int x, int y, int z,
                       byte action, BlockData before, BlockData after,
                       Contents contents) implements Entry {
        /**
         * For changes that left nothing in a container or sign.
         */
        public BlockChange(int time, Actor actor, String world, int x, int y, int z,
                           byte action, BlockData before, BlockData after) {
            this(time, actor, world, x, y, z, action, before, after, null);
        }
    }

    /** An imported block change, with its states kept as strings. */
    record ImportedBlock(int time, Actor actor, String world, int x, int y, int z,
                         byte action, String before, String after,
                         boolean rolledBack) implements Entry {
    }

    /** An imported container change, with its item kept as bytes. */
    record ImportedContainer(int time, Actor actor, String world, int x, int y, int z,
                             byte action, String material, byte[] item, int amount,
                             boolean rolledBack) implements Entry {
    }

    /** Items were taken out of, or put into, a container. */
    record ContainerChange(int time, Actor actor, String world, int x, int y, int z,
                           byte action, ItemStack item, int amount) implements Entry {
    }

    record Kill(int time, Actor actor, String world, int x, int y, int z, String type) implements Entry {
    }

    record Text(int time, Actor actor, String world, int x, int y, int z,
                byte kind, String message) implements Entry {
    }

    record Session(int time, Actor actor, String world, int x, int y, int z, byte action) implements Entry {
    }

    /**
     * Marks rows of {@code table} as rolled back or not. It has no place of its own, so
     * it has no world.
     */
    record MarkRolledBack(String table, long[] ids, boolean rolledBack) implements Entry {
        /**
         * A null world lets LogQueue's excluded-world check pass this through, so marks are never
         * dropped for their world.
         */
        @Override
        public String world() {
            return null;
        }
    }

    /**
     * Each record's world component implements this. LogQueue.add uses it to filter out excluded
     * worlds.
     */
    String world();
}
