package co.callavan.xrewind.listen;

import co.callavan.xrewind.core.ListenerModule;
import co.callavan.xrewind.log.Actions;
import co.callavan.xrewind.log.Actor;
import co.callavan.xrewind.log.Entry;
import co.callavan.xrewind.log.LogQueue;
import co.callavan.xrewind.storage.Clock;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class Containers extends ListenerModule {

    /**
     * The container's position and a snapshot of its contents at open.
     */
    private record Open(String world, int x, int y, int z, ItemStack[] contents) {}

    /**
     * Keyed by player, so a player has at most one tracked container and a second open replaces
     * the first.
     */
    private final Map<UUID, Open> open = new ConcurrentHashMap<>();
    private final LogQueue queue;

    public Containers(Plugin plugin, LogQueue queue) {
        super(plugin);
        this.queue = queue;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    void onOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        Inventory inventory = event.getInventory();
        var container = block(inventory.getHolder(false));
        if (container == null) return; // not a block container
        open.put(player.getUniqueId(), new Open(
                container.getWorld().getName(), container.getX(), container.getY(), container.getZ(),
                copy(inventory.getContents())));
    }

    /**
     * Closing can't be cancelled, so every close clears the player's entry.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        // Removed rather than read, so a snapshot is compared only once.
        var was = open.remove(player.getUniqueId());
        if (was == null) return; // opened before we started, or an inventory we don't track

        var delta = diff(was.contents(), event.getInventory().getContents());
        int now = Clock.now();
        var actor = Actor.of(player);
        // One entry per item type: how much went in or came out. Slots aren't recorded.
        for (var entry : delta.entrySet()) {
            int amount = entry.getValue();
            if (amount == 0) continue;
            queue.add(new Entry.ContainerChange(now, actor,
                    was.world(), was.x(), was.y(), was.z(),
                    amount > 0 ? Actions.ADD : Actions.REMOVE,
                    entry.getKey(), Math.abs(amount)));
        }
    }

    /** The block behind a container inventory; a double chest reports its left half. */
    static BlockState block(InventoryHolder holder) {
        if (holder instanceof DoubleChest pair) {
            // Null when the left half is not a block state.
            return pair.getLeftSide(false) instanceof BlockState s ? s : null;
        }
        // Only holders that are both a block inventory and a block state count, so an inventory
        // not owned by a block is ignored.
        return holder instanceof BlockInventoryHolder && holder instanceof BlockState s
                ? s : null;
    }

    /** net change per item type: positive means items that were put in. */
    static Map<ItemStack, Integer> diff(ItemStack[] before, ItemStack[] after) {
        // Before counts negative, after positive: 10 dirt at open and 4 at close gives -10 + 4 =
        // -6, six taken out.
        Map<ItemStack, Integer> delta = count(before, -1);
        count(after, 1).forEach((stack, amount) -> delta.merge(stack, amount, Integer::sum));
        // Moving items between slots nets to zero and is dropped here.
        delta.values().removeIf(n -> n == 0);
        return delta;
    }

    private static Map<ItemStack, Integer> count(ItemStack[] contents, int sign) {
        var totals = new HashMap<ItemStack, Integer>();
        for (var stack : contents) {
            if (stack == null || stack.isEmpty()) continue;
            // asOne() keys the map by item type regardless of the stack's amount.
            totals.merge(stack.asOne(), sign * stack.getAmount(), Integer::sum);
        }
        return totals;
    }

    /** snapshot of the contents at open, cloned so later changes to the stacks don't touch it. */
    private static ItemStack[] copy(ItemStack[] contents) {
        ItemStack[] snapshot = new ItemStack[contents.length];
        // Empty slots stay null.
        for (int i = 0; i < contents.length; i++) snapshot[i] = contents[i] == null ? null : contents[i].clone();
        return snapshot;
    }
}
