// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private String label;
    private final List<String> aliases;
    private CommandMap commandMap;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Bukkit's default completes the names of online players; this stub offers none.
        return List.of();
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Bukkit refuses this while the command is registered; this stub always takes the new label.
     */
    public boolean setLabel(String label) {
        this.label = label;
        return true;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /** Remembers the map it is in; false when it is already in another. */
    public boolean register(CommandMap map) {
        if (commandMap != null && commandMap != map) {
            return false;
        }
        commandMap = map;
        return true;
    }

    /** Forgets the map; the caller removes its labels from getKnownCommands. */
    public boolean unregister(CommandMap map) {
        if (commandMap != map) {
            return false;
        }
        commandMap = null;
        return true;
    }

    @Override
    public String toString() {
        return getClass().getName() + "(" + name + ")";
    }
}
