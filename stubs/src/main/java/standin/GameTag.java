// Stand-in for Paper's server, written from this project's callers.
package standin;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;

/** A tag of the materials whose names end the same way. */
public record GameTag(NamespacedKey key, Set<Material> values) implements Tag<Material> {
    public static GameTag of(String name, String suffix) {
        // Members are picked by name suffix here, while Paper's tags come from the game's tag
        // data.
        var set = EnumSet.noneOf(Material.class);
        for (Material m : Material.values()) if (m.name().endsWith(suffix)) set.add(m);
        return new GameTag(NamespacedKey.minecraft(name), Collections.unmodifiableSet(set));
    }

    @Override
    public boolean isTagged(Material item) {
        return values.contains(item);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
