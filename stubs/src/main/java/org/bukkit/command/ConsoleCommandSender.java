// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
