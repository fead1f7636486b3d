package co.callavan.xrewind.api;

import java.util.List;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Inspectable, preview-able model of planned changes.
 */
public interface Plan {

    /** What the plan would do. */
    public @NotNull Kind kind();

    /** Block-level steps. */
    public @NotNull List<BlockChange> blocks();

    /** Container/slot steps. */
    public @NotNull List<ItemChange> items();

    /** Entries that could not be turned into a step. */
    public int unreadable();

    // Nested types

    /** What a plan does. */
    public enum Kind {
        ROLLBACK,
        RESTORE,
        UNDO
    }

    /** One block step. */
    public record BlockChange(
            @NotNull String world,
            int x,
            int y,
            int z,
            @NotNull BlockData target
    ) {

        public @NotNull String world() {
            return world;
        }

        public @NotNull BlockData target() {
            return target;
        }

    }

    /** One item step (a slot inside a logged container). */
    public record ItemChange(
            @NotNull String world,
            int x,
            int y,
            int z,
            @NotNull ItemStack item,
            int amount
    ) {

        public @NotNull String world() {
            return world;
        }

        /**
         * Returns the stored ItemStack itself, not a copy, so changing it changes this step.
         */
        public @NotNull ItemStack item() {
            return item;
        }

    }

}
