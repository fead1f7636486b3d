// Stand-in for Paper's server, written from this project's callers.
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

/** The server's commands by label. */
final class Commands implements CommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = add(command.getName(), prefix, command, false);
        for (String alias : command.getAliases()) {
            // An alias whose bare label is taken stays in the command's alias list here; Bukkit's
            // SimpleCommandMap removes it from that list.
            add(alias, prefix, command, true);
        }
        if (!registered) {
            command.setLabel(prefix + ":" + command.getName());
        }
        command.register(this);
        return registered;
    }

    /** The prefixed label always; the bare one unless an alias finds it taken, or a name finds another name there. */
    private boolean add(String label, String prefix, Command command, boolean alias) {
        String bare = label.toLowerCase(Locale.ROOT).trim();
        known.put(prefix + ":" + bare, command);
        Command existing = known.get(bare);
        if (existing != null && existing != command && (alias || existing.getLabel().equals(bare))) {
            return false;
        }
        known.put(bare, command);
        return true;
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        if (words.length == 0) {
            return false;
        }
        String label = words[0].toLowerCase(Locale.ROOT);
        Command command = known.get(label);
        if (command == null) {
            return false;
        }
        // An exception from execute reaches the caller unchanged; Bukkit's SimpleCommandMap wraps
        // it in a CommandException.
        command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            String start = commandLine.toLowerCase(Locale.ROOT);
            return known.keySet().stream().filter(label -> label.startsWith(start)).sorted().toList();
        }
        String label = commandLine.substring(0, space).toLowerCase(Locale.ROOT);
        Command command = known.get(label);
        if (command == null) {
            return null;
        }
        return command.tabComplete(sender, label, commandLine.substring(space + 1).split(" ", -1));
    }

    @Override
    public Map<String, Command> getKnownCommands() {
        return known;
    }
}
