// Stand-in for Paper's server, written from this project's callers.
package standin;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Material;

/**
 * Which properties each block has, and their values (the first is the default), as the game
 * lists them. Materials not named here have none.
 */
public final class Shapes {
    private static final String FACING = "facing=north,south,west,east";
    private static final String FACING6 = "facing=north,east,south,west,up,down";
    private static final String WET = "waterlogged=false,true";
    private static final String OPEN = "open=false,true";
    private static final String POWERED = "powered=false,true";
    private static final String FACE = "face=wall,floor,ceiling";
    private static final String LEVEL = "level=" + range(0, 15);

    private static final Map<Material, Map<String, List<String>>> ALL = new EnumMap<>(Material.class);

    static {
        for (Material m : Material.values()) {
            if (!m.isBlock()) continue;
            ALL.put(m, parse(spec(m)));
        }
    }

    private Shapes() {
    }

    /** Property name to its values, default first, sorted by name. Empty for a plain block. */
    public static Map<String, List<String>> of(Material material) {
        var shape = ALL.get(material);
        if (shape == null) throw new IllegalArgumentException(material + " isn't a block");
        return shape;
    }

    private static String[] spec(Material m) {
        String n = m.name();
        if (n.endsWith("_STAIRS"))
            return new String[] {FACING, "half=bottom,top", "shape=straight,inner_left,inner_right,outer_left,outer_right", WET};
        if (n.endsWith("_SLAB")) return new String[] {"type=bottom,top,double", WET};
        if (n.endsWith("_TRAPDOOR")) return new String[] {FACING, "half=bottom,top", OPEN, POWERED, WET};
        if (n.endsWith("_DOOR")) return new String[] {FACING, "half=lower,upper", "hinge=left,right", OPEN, POWERED};
        if (n.endsWith("_FENCE_GATE")) return new String[] {FACING, "in_wall=false,true", OPEN, POWERED};
        if (n.endsWith("_BUTTON") || m == Material.LEVER) return new String[] {FACE, FACING, POWERED};
        // The light and heavy weighted pressure plates also end in this suffix and get powered
        // here, while the game gives them power from 0 to 15 instead.
        if (n.endsWith("_PRESSURE_PLATE")) return new String[] {POWERED};
        if (n.endsWith("_WALL_SIGN")) return new String[] {FACING, WET};
        // Hanging signs also end in _SIGN and land here with only rotation and waterlogged, while
        // the game gives the ceiling ones attached as well and the wall ones facing in place of
        // rotation.
        if (n.endsWith("_SIGN")) return new String[] {"rotation=" + range(0, 15), WET};
        if (n.endsWith("_LEAVES")) return new String[] {"distance=7," + range(1, 6), "persistent=false,true", WET};
        if (n.endsWith("_BED")) return new String[] {FACING, "occupied=false,true", "part=foot,head"};
        if (n.endsWith("_LOG")) return new String[] {"axis=y,x,z"};
        return switch (m) {
            case WALL_TORCH -> new String[] {FACING};
            case REDSTONE_TORCH -> new String[] {"lit=true,false"};
            case REDSTONE_WALL_TORCH -> new String[] {FACING, "lit=true,false"};
            case CHEST, TRAPPED_CHEST -> new String[] {FACING, "type=single,left,right", WET};
            case HOPPER -> new String[] {"enabled=true,false", "facing=down,north,south,west,east"};
            case FURNACE -> new String[] {FACING, "lit=false,true"};
            case RESPAWN_ANCHOR -> new String[] {"charges=" + range(0, 4)};
            case PISTON, STICKY_PISTON -> new String[] {"extended=false,true", FACING6};
            case PISTON_HEAD -> new String[] {FACING6, "short=false,true", "type=normal,sticky"};
            case WATER, LAVA -> new String[] {LEVEL};
            case FIRE -> new String[] {"age=" + range(0, 15), "east=false,true", "north=false,true",
                    "south=false,true", "up=false,true", "west=false,true"};
            case GRASS_BLOCK -> new String[] {"snowy=false,true"};
            case TNT -> new String[] {"unstable=false,true"};
            default -> new String[0];
        };
    }

    private static String range(int from, int to) {
        var out = new StringBuilder();
        for (int i = from; i <= to; i++) out.append(i == from ? "" : ",").append(i);
        return out.toString();
    }

    private static Map<String, List<String>> parse(String[] spec) {
        var shape = new TreeMap<String, List<String>>();
        for (String property : spec) {
            int eq = property.indexOf('=');
            shape.put(property.substring(0, eq), List.of(property.substring(eq + 1).split(",")));
        }
        return Collections.unmodifiableMap(shape);
    }
}
