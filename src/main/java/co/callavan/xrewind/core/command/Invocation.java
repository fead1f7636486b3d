/*
 * Wraps one command run for its handler: the sender, the words after the command or subcommand
 * name, and the config's error messages, which the checks turn into thrown CommandFailures. arg
 * and rest give null for a missing word, while integer, player and require end the handler
 * instead.
 */
package co.callavan.xrewind.core.command;

import co.callavan.xrewind.core.ErrorMessages;
import co.callavan.xrewind.core.text.Placeholders;

import java.util.Arrays;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ProxiedCommandSender;
import org.bukkit.entity.Player;

/**
 * One run of a command: who ran it and the words after the command's name. The checks here throw
 * a {@link CommandFailure}, which ends the handler and answers the sender.
 */
public final class Invocation {

    /**
     * Read only for its usage text.
     */
    private final CommandSpec spec;
    private final CommandSender sender;
    /**
     * For a subcommand these start after the subcommand's own word, which the admin command
     * strips.
     */
    private final String[] args;
    private final ErrorMessages errors;

    public Invocation(CommandSpec spec, CommandSender sender, String[] args, ErrorMessages errors) {
        this.spec = spec;
        this.sender = sender;
        this.args = args;
        this.errors = errors;
    }

    public CommandSender sender() {
        return sender;
    }

    /** The player who ran it, or the player it was run as by {@code /execute as}. */
    public Player player() {
        if (sender instanceof Player player) {
            return player;
        }
        if (sender instanceof ProxiedCommandSender proxy && proxy.getCallee() instanceof Player player) {
            return player;
        }
        throw new CommandFailure(errors.playerOnly());
    }

    /** How many words follow the command's name. */
    public int size() {
        return args.length;
    }

    /** Word {@code i}, from 0, or null past the end. */
    public String arg(int i) {
        // A negative index also gives null, so callers can test for a word without checking size.
        return i >= 0 && i < args.length ? args[i] : null;
    }

    /** The words from {@code i} on, joined with single spaces, or null past the end. */
    public String rest(int i) {
        if (i < 0 || i >= args.length) {
            return null;
        }
        // Example: words a b c with rest(1) give b c.
        return String.join(" ", Arrays.asList(args).subList(i, args.length));
    }

    /** Word {@code i} as a whole number from {@code min} to {@code max}; otherwise the usage. */
    public int integer(int i, int min, int max) {
        String word = arg(i);
        try {
            // parseInt refuses null too, so a missing word lands in the catch.
            int value = Integer.parseInt(word);
            // Both bounds count: integer(0, 1, 10) accepts 1 and 10 and answers 0 or 11 with the
            // usage.
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException notANumber) {
            // answered with the usage below, as a number out of range is
        }
        throw usage();
    }

    /** Stops with the no-permission message unless the sender has {@code node}. */
    public void require(String node) {
        if (!sender.hasPermission(node)) {
            throw new CommandFailure(errors.noPermission());
        }
    }

    /** The failure that shows how to type the command; the handler throws it. */
    public CommandFailure usage() {
        // Returned rather than thrown, so a handler writes throw invocation.usage() and the branch
        // visibly ends.
        return new CommandFailure(errors.usage(), Placeholders.text("usage", spec.usage()));
    }
}
