// Stand-in for Paper's API, written from this project's callers.
package org.bukkit;

/** A named group of materials. */
public interface Tag<T extends Keyed> extends Keyed {
    Tag<Material> BEDS = standin.GameTag.of("beds", "_BED");
    Tag<Material> LEAVES = standin.GameTag.of("leaves", "_LEAVES");
    Tag<Material> DOORS = standin.GameTag.of("doors", "_DOOR");
    Tag<Material> BUTTONS = standin.GameTag.of("buttons", "_BUTTON");
    Tag<Material> ALL_SIGNS = standin.GameTag.of("all_signs", "_SIGN");

    boolean isTagged(T item);
}
