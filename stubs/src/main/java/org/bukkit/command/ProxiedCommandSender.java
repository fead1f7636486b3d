// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.command;

/** A command run by one sender (the caller) as another (the callee), as /execute does. */
public interface ProxiedCommandSender extends CommandSender {
    CommandSender getCallee();
}
