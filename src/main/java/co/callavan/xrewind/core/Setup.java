package co.callavan.xrewind.core;

import co.callavan.xrewind.core.command.CommandSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.bukkit.permissions.PermissionDefault;

/**
 * What the plugin contributes: its commands and subcommands, the permission nodes they check, and
 * named modules.
 */
public final class Setup {

    /**
     * These fields are package-private so core classes can read the collected setup directly.
     */
    final List<CommandSpec> commands = new ArrayList<>();
    final Map<String, PermissionDefault> permissions = new LinkedHashMap<>();
    final Map<String, Supplier<Module>> modules = new LinkedHashMap<>();
    /** Subcommands, kept apart from the top-level commands. */
    final List<CommandSpec> subcommands = new ArrayList<>();

    /** Names that are already taken elsewhere, in lower case. */
    final Set<String> reserved = new HashSet<>();

    Setup() {}

    /** Marks names as taken, stored in lower case. */
    void reserve(Collection<String> names) {
        // Locale.ROOT keeps lowercasing the same on every machine, whatever the default locale is.
        names.forEach(name -> reserved.add(name.toLowerCase(Locale.ROOT)));
    }

    /**
     * The reserved names plus the name and aliases of every command added so far.
     */
    public Set<String> taken() {
        // Command names and aliases are added exactly as written, without lowercasing, unlike the
        // reserved names.
        var names = new HashSet<>(reserved);
        for (var command : commands) {
            names.add(command.name());
            names.addAll(command.aliases());
        }
        return names;
    }

    public void command(CommandSpec spec) {
        commands.add(spec);
        // The command's permission is declared along with it. A blank node declares nothing.
        permission(spec.permission(), spec.permissionDefault());
    }

    /**
     * Adds a subcommand and declares its permission.
     */
    public void subcommand(CommandSpec spec) {
        subcommands.add(spec);
        // Subcommands stay out of commands, so their names are not counted by taken().
        permission(spec.permission(), spec.permissionDefault());
    }

    /** A copy of the top-level commands added so far. */
    public List<CommandSpec> commands() {
        return List.copyOf(commands);
    }

    public void permission(String node, PermissionDefault defaultValue) {
        // putIfAbsent means the first default given for a node wins. Later calls with a different
        // default are ignored.
        if (!node.isBlank()) permissions.putIfAbsent(node, defaultValue);
    }

    /**
     * Registers a module under a name; a later one with the same {@code name} replaces it.
     */
    public void module(String name, Supplier<Module> factory) {
        // Replacing a name keeps its original position in the LinkedHashMap, so the order modules
        // are turned on stays the same.
        modules.put(name, factory);
    }
}
