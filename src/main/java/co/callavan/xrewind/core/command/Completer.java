/*
 * The completion hook of a command spec; the plugin base calls it only after checking that the
 * sender may run that command.
 */
package co.callavan.xrewind.core.command;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Offers the words that may come next in a subcommand. {@code args} are the words after the
 * subcommand's name; the last one is the word being typed, empty when a new word begins.
 */
@FunctionalInterface
public interface Completer {
    List<String> complete(CommandSender sender, String[] args);
}
