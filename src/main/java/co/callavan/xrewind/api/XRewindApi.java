package co.callavan.xrewind.api;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The whole public surface.
 *
 * <p>You get this with {@link #get()}, which loads it from {@code Bukkit.getServicesManager()}.</p>
 */
public interface XRewindApi {

    /**
     * The running instance, or throws {@link IllegalStateException} if xRewind isn't enabled.
     */
    static @NotNull XRewindApi get() {
        // load returns the highest-priority registered provider, or null when none is registered.
        @Nullable XRewindApi api = Bukkit.getServicesManager().load(XRewindApi.class);

        if (api == null) {
            throw new IllegalStateException("xRewind isn't enabled. Add it to depend (or softdepend and check first).");
        }

        return api;
    }

    // Logging

    public void logPlacement(@NotNull Actor actor, @NotNull Location location, @NotNull BlockData placedBlock);

    public void logRemoval(@NotNull Actor actor, @NotNull Location location, @NotNull BlockData removedBlock);

    /**
     * Logs a block changing from {@code from} to {@code to}.
     */
    public void logChange(@NotNull Actor actor, @NotNull Location location, @NotNull BlockData from, @NotNull BlockData to);

    /**
     * @param amount Change in number of items in the container: positive for items added, negative for items removed.
     */
    public void logContainerChange(@NotNull Actor actor, @NotNull Location location, @NotNull ItemStack item, int amount);

    // Lookups and rollbacks

    public @NotNull CompletableFuture<List<Entry>> lookup(@NotNull Query query);

    /**
     * The returned plan can be inspected before it goes to apply(); planning and applying are
     * separate calls.
     */
    public @NotNull CompletableFuture<Plan> planRollback(@NotNull Query query);

    public @NotNull CompletableFuture<Plan> planRestore(@NotNull Query query);

    /**
     * The result's undo() plan reverses what this call applied.
     */
    public @NotNull CompletableFuture<RollbackResult> apply(@NotNull Plan plan);

    /**
     * Writes queued events to the database now.
     */
    public @NotNull CompletableFuture<Boolean> flush();

    /**
     * Holds the writer, for example for a backup. Always release the hold when done.
     */
    public @NotNull CompletableFuture<WriterHold> pause();

}
