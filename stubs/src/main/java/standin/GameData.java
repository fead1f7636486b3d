// Stand-in for Paper's server, written from this project's callers.
package standin;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.Waterlogged;

/**
 * Block data: a material and a value for each of its properties. The subclass is picked by which
 * of facing, open, powered and waterlogged the block has, so {@code instanceof Openable} and the
 * like answer as on Paper; the accessors all live here.
 */
public abstract class GameData implements BlockData {
    private final Material material;
    private final Map<String, List<String>> shape;
    private TreeMap<String, String> values = new TreeMap<>();

    GameData(Material material) {
        this.material = material;
        this.shape = Shapes.of(material);
        shape.forEach((name, allowed) -> values.put(name, allowed.getFirst()));
    }

    /** The default state of a block. */
    public static GameData of(Material material) {
        var shape = Shapes.of(material);
        int kind = (shape.containsKey("facing") ? 1 : 0) | (shape.containsKey("open") ? 2 : 0)
                | (shape.containsKey("powered") ? 4 : 0) | (shape.containsKey("waterlogged") ? 8 : 0);
        // Only these combinations of the four interfaces are built; Paper's data also implements
        // the block's own type, such as Stairs, Door or Bed, whereas here any other combination
        // ends in the exception below.
        return switch (kind) {
            case 0 -> new Plain(material);
            case 1 -> new Facing(material);
            case 4 -> new Power(material);
            case 5 -> new FacingPower(material);
            case 7 -> new Door(material);
            case 8 -> new Wet(material);
            case 9 -> new FacingWet(material);
            case 15 -> new Trapdoor(material);
            default -> throw new IllegalStateException("No block data class for " + material);
        };
    }

    /**
     * Reads {@code minecraft:name[prop=value,...]}; the namespace and the brackets may be left out,
     * and properties not given keep their default.
     */
    public static GameData parse(String text) {
        if (text == null) throw new IllegalArgumentException("No block data given");
        String name = text;
        String props = null;
        int bracket = text.indexOf('[');
        if (bracket >= 0) {
            if (!text.endsWith("]")) throw new IllegalArgumentException("Unclosed properties in " + text);
            name = text.substring(0, bracket);
            props = text.substring(bracket + 1, text.length() - 1);
        }
        if (name.startsWith("minecraft:")) name = name.substring("minecraft:".length());
        if (name.isEmpty() || !name.equals(name.toLowerCase(Locale.ROOT)) || name.contains(":"))
            throw new IllegalArgumentException("Unknown block: " + text);
        Material material = Material.matchMaterial(name);
        if (material == null || !material.isBlock()) throw new IllegalArgumentException("Unknown block: " + name);
        GameData data = of(material);
        if (props != null && !props.isBlank()) {
            var seen = new java.util.HashSet<String>();
            for (String pair : props.split(",")) {
                int eq = pair.indexOf('=');
                if (eq < 0) throw new IllegalArgumentException("Bad property '" + pair + "' in " + text);
                String property = pair.substring(0, eq).strip();
                if (!seen.add(property)) throw new IllegalArgumentException("Property " + property + " given twice in " + text);
                data.set(property, pair.substring(eq + 1).strip());
            }
        }
        return data;
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public String getAsString() {
        var out = new StringBuilder(material.getKey().toString());
        if (!values.isEmpty()) {
            out.append('[');
            values.forEach((k, v) -> out.append(out.charAt(out.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
            out.append(']');
        }
        return out.toString();
    }

    /** A property's value, or null when the block has no such property. */
    public String get(String property) {
        return values.get(property);
    }

    public boolean has(String property) {
        return values.containsKey(property);
    }

    /** Sets a property; IllegalArgumentException when the block has no such property or value. */
    public void set(String property, String value) {
        var allowed = shape.get(property);
        if (allowed == null)
            throw new IllegalArgumentException(material.getKey() + " has no property " + property);
        if (!allowed.contains(value))
            throw new IllegalArgumentException(material.getKey() + " has no " + property + "=" + value);
        values.put(property, value);
    }

    /** A copy with one property changed. */
    public GameData with(String property, String value) {
        GameData copy = clone();
        copy.set(property, value);
        return copy;
    }

    @Override
    public GameData clone() {
        try {
            GameData copy = (GameData) super.clone();
            copy.values = new TreeMap<>(values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public BlockState createBlockState() {
        return GameState.detached(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GameData other && other.material == material && other.values.equals(values);
    }

    @Override
    public int hashCode() {
        return material.hashCode() * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return "BlockData{" + getAsString() + "}";
    }

    // The accessors of Directional, Openable, Powerable and Waterlogged, for the subclasses that are those.

    public BlockFace getFacing() {
        return BlockFace.valueOf(get("facing").toUpperCase(Locale.ROOT));
    }

    public void setFacing(BlockFace facing) {
        set("facing", facing.name().toLowerCase(Locale.ROOT));
    }

    public boolean isOpen() {
        return "true".equals(get("open"));
    }

    public boolean isPowered() {
        return "true".equals(get("powered"));
    }

    public boolean isWaterlogged() {
        return "true".equals(get("waterlogged"));
    }

    public void setWaterlogged(boolean waterlogged) {
        set("waterlogged", String.valueOf(waterlogged));
    }

    static final class Plain extends GameData {
        Plain(Material m) {
            super(m);
        }
    }

    static final class Facing extends GameData implements Directional {
        Facing(Material m) {
            super(m);
        }
    }

    static final class Power extends GameData implements Powerable {
        Power(Material m) {
            super(m);
        }
    }

    /** Levers and buttons. */
    static final class FacingPower extends GameData implements Directional, Powerable {
        FacingPower(Material m) {
            super(m);
        }
    }

    /** Doors and fence gates. */
    static final class Door extends GameData implements Directional, Openable, Powerable {
        Door(Material m) {
            super(m);
        }
    }

    static final class Wet extends GameData implements Waterlogged {
        Wet(Material m) {
            super(m);
        }
    }

    /** Stairs, chests, wall signs. */
    static final class FacingWet extends GameData implements Directional, Waterlogged {
        FacingWet(Material m) {
            super(m);
        }
    }

    static final class Trapdoor extends GameData implements Directional, Openable, Powerable, Waterlogged {
        Trapdoor(Material m) {
            super(m);
        }
    }
}
