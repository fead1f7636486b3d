// Stand-in for Paper's API, written from this project's callers.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/**
 * The blocks and items the stand-in knows: the ones the plug-in names, and a few of each kind the
 * stand-in's verbs play with. Block shapes (their properties) live in {@code standin.Shapes}.
 */
public enum Material implements Keyed {
    // blocks that are items too
    AIR(3), STONE(3), COBBLESTONE(3), DIRT(3), GRASS_BLOCK(3), SAND(3), GRAVEL(3), BEDROCK(3),
    OBSIDIAN(3), OAK_PLANKS(3), OAK_LOG(3), GLASS(3), NETHERRACK(3), WHITE_WOOL(3), TNT(3),
    SHORT_GRASS(3), POPPY(3), OAK_LEAVES(3), BIRCH_LEAVES(3), OAK_STAIRS(3), STONE_STAIRS(3),
    OAK_SLAB(3), OAK_DOOR(3), IRON_DOOR(3), OAK_TRAPDOOR(3), OAK_FENCE_GATE(3), LEVER(3),
    STONE_BUTTON(3), OAK_BUTTON(3), STONE_PRESSURE_PLATE(3), TORCH(3), REDSTONE_TORCH(3),
    OAK_SIGN(3), CHEST(3), TRAPPED_CHEST(3), HOPPER(3), FURNACE(3), RED_BED(3), WHITE_BED(3),
    RESPAWN_ANCHOR(3), PISTON(3), STICKY_PISTON(3),
    // blocks only
    CAVE_AIR(1), VOID_AIR(1), WATER(1), LAVA(1), FIRE(1), POWDER_SNOW(1), WALL_TORCH(1),
    REDSTONE_WALL_TORCH(1), OAK_WALL_SIGN(1), PISTON_HEAD(1),
    // items only
    BUCKET(2), WATER_BUCKET(2), LAVA_BUCKET(2), POWDER_SNOW_BUCKET(2), FLINT_AND_STEEL(2), STICK(2),
    DIAMOND(2), IRON_INGOT(2), DIAMOND_SWORD(2), BREAD(2), ROTTEN_FLESH(2), GUNPOWDER(2);

    private final boolean block;
    private final boolean item;
    private final NamespacedKey key;

    Material(int kind) {
        this.block = (kind & 1) != 0;
        this.item = (kind & 2) != 0;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isItem() {
        return item;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    /** The stand-in holds no legacy materials. */
    public boolean isLegacy() {
        return false;
    }

    public int getMaxStackSize() {
        return switch (this) {
            case WATER_BUCKET, LAVA_BUCKET, POWDER_SNOW_BUCKET, FLINT_AND_STEEL, DIAMOND_SWORD,
                 RED_BED, WHITE_BED -> 1;
            case BUCKET, OAK_SIGN -> 16;
            default -> 64;
        };
    }

    /** This block's default state; IllegalArgumentException for an item. */
    public BlockData createBlockData() {
        if (!block) throw new IllegalArgumentException(this + " isn't a block");
        return standin.GameData.of(this);
    }

    /**
     * The material of a name such as "stone", "STONE", "minecraft:stone" or "oak stairs"; null
     * when none matches.
     */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String plain = name.strip().toLowerCase(Locale.ROOT);
        if (plain.startsWith("minecraft:")) plain = plain.substring("minecraft:".length());
        plain = plain.replace(' ', '_').toUpperCase(Locale.ROOT);
        try {
            return valueOf(plain);
        } catch (IllegalArgumentException none) {
            return null;
        }
    }
}
