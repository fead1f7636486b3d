package co.callavan.xrewind.log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** The non-block part of a change: what a container held, or what a sign said. */
public sealed interface Contents permits Contents.Items, Contents.SignText {
    /** Whether {@code material} is a kind of block {@link #of} can pull contents from. */
    static boolean canHold(Material material) {
        // The set is built once, the first time Holders is used.
        return Holders.SET.contains(material);
    }

    /** The blocks {@link #of} can pull contents from — every container and sign Bukkit knows. */
    final class Holders {
        static final Set<Material> SET;

        static {
            var set = EnumSet.noneOf(Material.class);
            for (var material : Material.values()) {
                try {
                    // Legacy materials and non-blocks are skipped before createBlockData, which
                    // would fail on them.
                    if (material.isLegacy() || !material.isBlock()) continue;
                    if (material.createBlockData().createBlockState() instanceof BlockState state
                            && (state instanceof Container || state instanceof Sign))
                        set.add(material);
                } catch (RuntimeException ignored) {
                    // A material Bukkit has no state for, or can't be instantiated here.
                }
            }
            // Read-only, because every caller shares this one set.
            SET = Collections.unmodifiableSet(set);
        }

        private Holders() {
        }
    }

    /** A block's item slots, with empty slots left null. */
    record Items(ItemStack[] items) implements Contents {
    }

    /** A sign's text, the lines of both sides, and whether it was waxed. */
    record SignText(List<Component> lines, boolean waxed) implements Contents {
    }

    /** The contents of {@code block}, or {@code null} if it holds nothing. */
    static Contents of(Block block) {
        // getState(false) reads the live block without taking a snapshot.
        var state = block.getState(false);
        if (state instanceof Container container) {
            var items = own(container).getContents();
            boolean any = false;
            for (int i = 0; i < items.length; i++) {
                // Empty stacks are turned into null, so that an empty slot always looks the same.
                if (items[i] == null || items[i].isEmpty()) {
                    items[i] = null;
                } else {
                    // The clone keeps later changes to the live inventory out of what was
                    // recorded.
                    items[i] = items[i].clone();
                    any = true;
                }
            }
            // A container with every slot empty is recorded as having no contents.
            return any ? new Items(items) : null;
        }
        if (state instanceof Sign sign) {
            // 8 is 4 lines for each of the two sides.
            var lines = new ArrayList<Component>(8);
            boolean any = false;
            for (var side : new Side[] {Side.FRONT, Side.BACK}) {
                for (var line : sign.getSide(side).lines()) {
                    lines.add(line);
                    // A sign whose lines are all blank counts as holding nothing.
                    any |= !line.equals(Component.empty());
                }
            }
            return any ? new SignText(lines, sign.isWaxed()) : null;
        }
        return null;
    }

    /** Write these contents back into {@code block}, if it is still a container or sign to match them. */
    static void restore(Block block, Contents contents) {
        var state = block.getState(false);
        if (contents instanceof Items items && state instanceof Container container) {
            var inventory = own(container);
            // copyOf pads with nulls or cuts to fit, so setContents always gets exactly getSize()
            // slots.
            inventory.setContents(Arrays.copyOf(items.items(), inventory.getSize()));
        } else if (contents instanceof SignText text && state instanceof Sign) {
            // This takes a snapshot, because update() writes it back. update(true, false) forces
            // the write and applies no physics.
            var sign = (Sign) block.getState();
            var sides = new Side[] {Side.FRONT, Side.BACK};
            for (int s = 0; s < sides.length; s++) {
                SignSide side = sign.getSide(sides[s]);
                for (int line = 0; line < 4; line++) {
                    if (s * 4 + line < text.lines().size()) side.line(line, text.lines().get(s * 4 + line));
                }
            }
            sign.setWaxed(text.waxed());
            sign.update(true, false);
        }
    }

    /** Empty the container without touching anything else. */
    static void clear(Block block) {
        if (block.getState(false) instanceof Container container) own(container).clear();
    }

    /** A chest's own half only, so a double chest isn't read or written through both halves. */
    private static Inventory own(Container container) {
        return container instanceof Chest chest
                ? chest.getBlockInventory() : container.getInventory();
    }

    /** Encoded, the way the log stores a block's non-block part. */
    static byte[] write(Contents contents) {
        if (contents instanceof Items items) {
            var stacks = ItemStack.serializeItemsAsBytes(items.items());
            var out = new byte[stacks.length + 1];
            out[0] = ITEMS;
            System.arraycopy(stacks, 0, out, 1, stacks.length);
            return out;
        }
        // Contents is sealed, so anything that isn't Items is SignText.
        var text = (SignText) contents;
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            out.writeByte(SIGN);
            out.writeBoolean(text.waxed());
            // The count is read back unsigned, so up to 255 lines round-trip; a sign gives 8.
            out.writeByte(text.lines().size());
            // writeUTF fails on a string over 65535 encoded bytes. That IOException is rethrown as
            // IllegalStateException.
            for (var line : text.lines()) out.writeUTF(GsonComponentSerializer.gson().serialize(line));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** The tags prefixed to {@link #write} output, so a sign's text is read back as text. */
    byte ITEMS = 'I', SIGN = 'S';

    /** What {@link #write} produced, or {@code null} if it can't be read. */
    static Contents read(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return null;
        try {
            if (bytes[0] == ITEMS) {
                // Everything after the tag byte is the serialized item array.
                var stacks = new byte[bytes.length - 1];
                System.arraycopy(bytes, 1, stacks, 0, stacks.length);
                return new Items(ItemStack.deserializeItemsFromBytes(stacks));
            }
            // Bytes with an unknown tag give null.
            if (bytes[0] != SIGN) return null;
            // The offset skips the tag byte.
            try (var in = new DataInputStream(new ByteArrayInputStream(bytes, 1, bytes.length - 1))) {
                boolean waxed = in.readBoolean();
                int count = in.readUnsignedByte();
                var lines = new ArrayList<Component>(count);
                for (int i = 0; i < count; i++)
                    lines.add(GsonComponentSerializer.gson().deserialize(in.readUTF()));
                return new SignText(lines, waxed);
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
