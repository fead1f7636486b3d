// Stand-in for Paper's server, written from this project's callers.
package standin;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/** A position in a GameWorld; equal when world and position are. */
public record GameBlock(GameWorld world, int x, int y, int z) implements Block {
    @Override
    public World getWorld() {
        return world;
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
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return world.data(x, y, z).getMaterial();
    }

    @Override
    public BlockData getBlockData() {
        return world.data(x, y, z).clone();
    }

    /** With physics, blocks that lose their support here fall off, firing their events. */
    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.put(x, y, z, data);
        // Physics runs at once, so sand set here has already fallen when this returns; in the game
        // it falls on a later tick.
        if (applyPhysics) world.game().physics(List.of(this));
    }

    @Override
    public Block getRelative(int dx, int dy, int dz) {
        return new GameBlock(world, x + dx, y + dy, z + dz);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face, 1);
    }

    @Override
    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    @Override
    public BlockState getState() {
        return getState(true);
    }

    @Override
    public BlockState getState(boolean useSnapshot) {
        return GameState.of(world, x, y, z, world.data(x, y, z).clone(), useSnapshot);
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + " " + x + " " + y + " " + z + " " + getBlockData().getAsString() + "}";
    }
}
