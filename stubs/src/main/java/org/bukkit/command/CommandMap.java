// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.command;

import java.util.List;
import java.util.Map;

public interface CommandMap {
    /**
     * Registers the command under "prefix:label" for its name and each alias, and under the bare
     * label where that is free. False when its name was taken, so only the prefixed one works.
     */
    boolean register(String fallbackPrefix, Command command);

    /** Runs a command line (no leading '/'); false when no command has that label. */
    boolean dispatch(CommandSender sender, String commandLine);

    /** Completions for the last word of a command line, or null when no command has that label. */
    List<String> tabComplete(CommandSender sender, String commandLine);

    /** Every label, bare and prefixed, to its command; changes to it change the map. */
    Map<String, Command> getKnownCommands();
}
