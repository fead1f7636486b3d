// Stand-in for Paper's server, written from this project's callers.
package standin;

import java.util.HashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Item slots; items go in and come out as copies. A pair is two inventories seen as one. */
public abstract class GameInventory implements Inventory {
    abstract ItemStack raw(int index);

    abstract void raw(int index, ItemStack item);

    /** One lock for every inventory, so a pair and its halves are never changed at once. */
    private static final Object LOCK = new Object();

    static GameInventory box(int size, Supplier<InventoryHolder> holder) {
        return new Box(size, holder);
    }

    static GameInventory pair(GameInventory first, GameInventory second, Function<Inventory, InventoryHolder> holder) {
        return new Pair(first, second, holder);
    }

    private static ItemStack copy(ItemStack item) {
        return item == null || item.isEmpty() ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        var left = new HashMap<Integer, ItemStack>();
        synchronized (LOCK) {
            for (int i = 0; i < items.length; i++) {
                ItemStack item = items[i];
                if (item == null || item.isEmpty()) continue;
                int amount = item.getAmount();
                int max = item.getMaxStackSize();
                // Topping up similar stacks first, then empty slots, as the game does.
                for (int pass = 0; pass < 2 && amount > 0; pass++) {
                    for (int slot = 0; slot < getSize() && amount > 0; slot++) {
                        ItemStack there = raw(slot);
                        if (pass == 0 ? there == null || !there.isSimilar(item) : there != null) continue;
                        int have = there == null ? 0 : there.getAmount();
                        int put = Math.min(amount, max - have);
                        if (put <= 0) continue;
                        raw(slot, item.asQuantity(have + put));
                        amount -= put;
                    }
                }
                if (amount > 0) left.put(i, item.asQuantity(amount));
            }
        }
        return left;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        var left = new HashMap<Integer, ItemStack>();
        synchronized (LOCK) {
            for (int i = 0; i < items.length; i++) {
                ItemStack item = items[i];
                if (item == null || item.isEmpty()) continue;
                int amount = item.getAmount();
                for (int slot = 0; slot < getSize() && amount > 0; slot++) {
                    ItemStack there = raw(slot);
                    if (there == null || !there.isSimilar(item)) continue;
                    int take = Math.min(amount, there.getAmount());
                    raw(slot, there.getAmount() == take ? null : there.asQuantity(there.getAmount() - take));
                    amount -= take;
                }
                if (amount > 0) left.put(i, item.asQuantity(amount));
            }
        }
        return left;
    }

    @Override
    public ItemStack[] getContents() {
        synchronized (LOCK) {
            var out = new ItemStack[getSize()];
            for (int i = 0; i < out.length; i++) out[i] = copy(raw(i));
            return out;
        }
    }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > getSize())
            throw new IllegalArgumentException("Too many items: " + items.length + " for " + getSize() + " slots");
        synchronized (LOCK) {
            for (int i = 0; i < getSize(); i++) raw(i, i < items.length ? copy(items[i]) : null);
        }
    }

    @Override
    public void clear() {
        setContents(new ItemStack[0]);
    }

    /** "dirt x10, stone x3" */
    String describe() {
        var out = new StringBuilder();
        for (ItemStack item : getContents()) {
            if (item == null) continue;
            out.append(out.isEmpty() ? "" : ", ").append(item.getType().getKey().getKey()).append(" x").append(item.getAmount());
        }
        return out.isEmpty() ? "empty" : out.toString();
    }

    private static final class Box extends GameInventory {
        private final ItemStack[] slots;
        private final Supplier<InventoryHolder> holder;

        Box(int size, Supplier<InventoryHolder> holder) {
            this.slots = new ItemStack[size];
            this.holder = holder;
        }

        @Override
        ItemStack raw(int index) {
            return slots[index];
        }

        @Override
        void raw(int index, ItemStack item) {
            slots[index] = item;
        }


        @Override
        public int getSize() {
            return slots.length;
        }

        /**
         * useSnapshot is ignored here, and the holder comes from the supplier either way; in
         * Paper, true gives a snapshot block state and false a live one.
         */
        @Override
        public InventoryHolder getHolder(boolean useSnapshot) {
            return holder.get();
        }
    }

    private static final class Pair extends GameInventory {
        private final GameInventory first;
        private final GameInventory second;
        private final Function<Inventory, InventoryHolder> holder;

        Pair(GameInventory first, GameInventory second, Function<Inventory, InventoryHolder> holder) {
            this.first = first;
            this.second = second;
            this.holder = holder;
        }

        @Override
        ItemStack raw(int index) {
            return index < first.getSize() ? first.raw(index) : second.raw(index - first.getSize());
        }

        @Override
        void raw(int index, ItemStack item) {
            if (index < first.getSize()) first.raw(index, item);
            else second.raw(index - first.getSize(), item);
        }


        @Override
        public int getSize() {
            return first.getSize() + second.getSize();
        }

        /**
         * useSnapshot is ignored here too, unlike Paper, where it chooses between a snapshot
         * holder and a live one.
         */
        @Override
        public InventoryHolder getHolder(boolean useSnapshot) {
            return holder.apply(this);
        }

        /** The same two halves are the same double chest. */
        @Override
        public boolean equals(Object o) {
            return o instanceof Pair p && p.first == first && p.second == second;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(first) * 31 + System.identityHashCode(second);
        }
    }
}
