// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;

import org.bukkit.Material;

/**
 * An amount of one material. Equal when type and amount are. The byte form is the stand-in's own:
 * a version byte, the material key and the amount.
 */
public class ItemStack implements Cloneable {
    private static final int VERSION = 1;

    private Material type;
    private int amount;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    /** The empty stack: air, none of it. */
    public static ItemStack empty() {
        return new ItemStack(Material.AIR, 0);
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    /** A copy with an amount of one. */
    public ItemStack asOne() {
        return asQuantity(1);
    }

    public ItemStack asQuantity(int amount) {
        ItemStack copy = clone();
        copy.amount = amount;
        return copy;
    }

    /** Same item, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        // Compares type alone, because this stub keeps no item meta; Paper's isSimilar also
        // compares meta.
        return other != null && other.type == type;
    }

    @Override
    public ItemStack clone() {
        try {
            return (ItemStack) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && other.type == type && other.amount == amount;
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + amount;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + "}";
    }

    public byte[] serializeAsBytes() {
        if (isEmpty()) throw new IllegalArgumentException("An empty item can't be serialized");
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            write(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (var in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            return read(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("Not an item: " + e.getMessage(), e);
        }
    }

    /** Several items, empty slots (null or empty) included. */
    public static byte[] serializeItemsAsBytes(ItemStack[] items) {
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            out.writeInt(items.length);
            for (ItemStack item : items) {
                boolean present = item != null && !item.isEmpty();
                out.writeBoolean(present);
                if (present) item.write(out);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** What {@link #serializeItemsAsBytes} wrote; empty slots come back as {@link #empty()}. */
    public static ItemStack[] deserializeItemsFromBytes(byte[] bytes) {
        try (var in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            int count = in.readInt();
            if (count < 0 || count > bytes.length) throw new IOException("bad count " + count);
            ItemStack[] items = new ItemStack[count];
            for (int i = 0; i < count; i++) items[i] = in.readBoolean() ? read(in) : empty();
            return items;
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a list of items: " + e.getMessage(), e);
        }
    }

    private void write(DataOutputStream out) throws IOException {
        out.writeByte(VERSION);
        out.writeUTF(type.getKey().toString());
        out.writeInt(amount);
    }

    private static ItemStack read(DataInputStream in) throws IOException {
        int version = in.readUnsignedByte();
        if (version != VERSION) throw new IOException("unknown item version " + version);
        String key = in.readUTF();
        Material type = Material.matchMaterial(key);
        if (type == null || !type.isItem()) throw new IOException("unknown item " + key);
        return new ItemStack(type, in.readInt());
    }
}
