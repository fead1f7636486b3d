package co.callavan.xrewind.core;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;

/**
 * Keeps the permission nodes a plugin declared in sync with the wanted set: nodes no longer wanted
 * are removed, new ones are added, and changed defaults are updated.
 */
final class PermissionRegistry {

    /** node name -> the default we registered it with, for spotting definitions that changed */
    private final Map<String, PermissionDefault> declared = new HashMap<>();

    /**
     * Removes unwanted nodes first, then adds or updates the wanted ones. The nodes it adds and
     * the ones it updates are recorded in declared.
     */
    void sync(Map<String, PermissionDefault> wanted) {
        PluginManager manager = Bukkit.getPluginManager();
        // Iterates over a copy, because declared is modified inside the loop.
        for (var name : Map.copyOf(declared).keySet()) {
            if (!wanted.containsKey(name)) {
                // Only names in declared are ever removed, so nodes registered elsewhere are never
                // taken away.
                manager.removePermission(name);
                declared.remove(name);
            }
        }
        wanted.forEach((name, defaultValue) -> {
            Permission permission = manager.getPermission(name);
            // A node that already exists but isn't in declared belongs to someone else. It isn't
            // recorded, so clear() leaves it in place.
            if (permission == null) {
                manager.addPermission(new Permission(name, defaultValue));
                declared.put(name, defaultValue);
            } else if (declared.containsKey(name) && permission.getDefault() != defaultValue) {
                // Only nodes registered here are updated; a node defined elsewhere keeps its default.
                permission.setDefault(defaultValue);
                declared.put(name, defaultValue);
            }
        });
    }

    /**
     * Removes every node this registry added.
     */
    void clear() { sync(Map.of()); }
}
