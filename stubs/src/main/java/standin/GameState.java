// Stand-in for Paper's server, written from this project's callers.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.inventory.Inventory;

/**
 * A block state: the data as it was taken, and for containers and signs what they hold. A live
 * state (getState(false)) reads and writes the world's inventory or text; a snapshot has a copy of
 * the text until update(); a detached one (BlockData.createBlockState) is in no world.
 */
public class GameState implements BlockState {
    final GameWorld world;
    final int x;
    final int y;
    final int z;
    GameData data;

    GameState(GameWorld world, int x, int y, int z, GameData data) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.data = data;
    }

    /** Item slots of a container block, 0 for any other. */
    static int slots(Material material) {
        // Only chests, trapped chests, hoppers and furnaces get slots here, so a barrel,
        // dispenser, dropper or shulker box becomes a plain state without an inventory, unlike
        // Paper, where each of those block states is a Container.
        return switch (material) {
            case CHEST, TRAPPED_CHEST -> 27;
            case HOPPER -> 5;
            case FURNACE -> 3;
            default -> 0;
        };
    }

    static GameState of(GameWorld world, int x, int y, int z, GameData data, boolean snapshot) {
        Material m = data.getMaterial();
        if (m == Material.CHEST || m == Material.TRAPPED_CHEST) return new GameChest(world, x, y, z, data);
        if (slots(m) > 0) return new GameContainer(world, x, y, z, data);
        if (Tag.ALL_SIGNS.isTagged(m)) return new GameSign(world, x, y, z, data, snapshot);
        return new GameState(world, x, y, z, data);
    }

    static GameState detached(GameData data) {
        return of(null, 0, 0, 0, data.clone(), true);
    }

    private GameWorld placed() {
        if (world == null) throw new IllegalStateException("This block state is in no world");
        return world;
    }

    @Override
    public Block getBlock() {
        return placed().getBlockAt(x, y, z);
    }

    @Override
    public World getWorld() {
        return placed();
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Material getType() {
        return data.getMaterial();
    }

    @Override
    public BlockData getBlockData() {
        return data.clone();
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (world == null) return false;
        if (!force && world.data(x, y, z).getMaterial() != data.getMaterial()) return false;
        getBlock().setBlockData(data, applyPhysics);
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + (world == null ? "-" : world.getName() + " " + x + " " + y + " " + z)
                + " " + data.getAsString() + "}";
    }

    /** A furnace, hopper or the like. */
    static class GameContainer extends GameState implements Container {
        private GameInventory own;

        GameContainer(GameWorld world, int x, int y, int z, GameData data) {
            super(world, x, y, z, data);
        }

        /** This block's own slots: the world's, or for a detached state (or a stale one) its own. */
        GameInventory own() {
            GameInventory live = world == null ? null : world.inventory(x, y, z);
            if (live != null) return live;
            if (own == null) own = GameInventory.box(slots(data.getMaterial()), () -> this);
            return own;
        }

        @Override
        public Inventory getInventory() {
            return own();
        }
    }

    /** A chest; with a matching chest beside it, the two are one double chest. */
    static final class GameChest extends GameContainer implements Chest {
        GameChest(GameWorld world, int x, int y, int z, GameData data) {
            super(world, x, y, z, data);
        }

        @Override
        public Inventory getBlockInventory() {
            return own();
        }

        /** Both halves when paired; the half of type "right" comes first, as in the game. */
        @Override
        public Inventory getInventory() {
            String type = data.get("type");
            if (world == null || "single".equals(type)) return own();
            BlockFace facing = data.getFacing();
            BlockFace toward = "left".equals(type) ? clockwise(facing) : clockwise(facing).getOppositeFace();
            int px = x + toward.getModX();
            int pz = z + toward.getModZ();
            GameData other = world.data(px, y, pz);
            if (other.getMaterial() != data.getMaterial() || other.getFacing() != facing
                    || other.get("type").equals(type) || "single".equals(other.get("type"))) return own();
            var mine = (GameChest) world.getBlockAt(x, y, z).getState(false);
            var theirs = (GameChest) world.getBlockAt(px, y, pz).getState(false);
            var first = "right".equals(type) ? mine : theirs;
            var second = first == mine ? theirs : mine;
            return GameInventory.pair(first.own(), second.own(), inv -> new DoubleChest(inv, first));
        }

        private static BlockFace clockwise(BlockFace face) {
            return switch (face) {
                case NORTH -> BlockFace.EAST;
                case EAST -> BlockFace.SOUTH;
                case SOUTH -> BlockFace.WEST;
                case WEST -> BlockFace.NORTH;
                default -> face;
            };
        }
    }

    /** A sign's two sides. */
    static final class GameSign extends GameState implements Sign {
        private final SignText text;

        GameSign(GameWorld world, int x, int y, int z, GameData data, boolean snapshot) {
            super(world, x, y, z, data);
            SignText live = world == null ? null : world.sign(x, y, z);
            this.text = live == null ? new SignText() : snapshot ? live.copy() : live;
        }

        @Override
        public SignSide getSide(Side side) {
            int from = side == Side.FRONT ? 0 : 4;
            return new SignSide() {
                @Override
                public List<Component> lines() {
                    synchronized (text) {
                        return new ArrayList<>(List.of(text.lines).subList(from, from + 4));
                    }
                }

                @Override
                public void line(int index, Component line) {
                    synchronized (text) {
                        text.lines[from + check(index)] = line == null ? Component.empty() : line;
                    }
                }
            };
        }

        private static int check(int index) {
            if (index < 0 || index > 3) throw new IndexOutOfBoundsException("A sign has lines 0 to 3, not " + index);
            return index;
        }

        @Override
        public boolean isWaxed() {
            return text.waxed;
        }

        @Override
        public void setWaxed(boolean waxed) {
            text.waxed = waxed;
        }

        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (!super.update(force, applyPhysics)) return false;
            SignText live = world.sign(x, y, z);
            if (live != null && live != text) live.copyFrom(text);
            return true;
        }

        /** "front: a | b | c | d; back: ..." in plain text. */
        String describe() {
            var plain = net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText();
            var out = new StringBuilder();
            for (Side side : Side.values()) {
                out.append(side == Side.FRONT ? "" : " ").append(side.name().toLowerCase(Locale.ROOT)).append("=[");
                var lines = getSide(side).lines();
                for (int i = 0; i < 4; i++) out.append(i == 0 ? "" : "|").append(plain.serialize(lines.get(i)));
                out.append(']');
            }
            if (isWaxed()) out.append(" waxed");
            return out.toString();
        }
    }
}
