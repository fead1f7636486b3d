// Stand-in for Paper's server, written from this project's callers.
package standin;

import org.bukkit.command.ConsoleCommandSender;

/** The server console: an operator with every permission. */
final class Console extends StandInSender implements ConsoleCommandSender {
    Console() {
        super("CONSOLE");
    }

    @Override
    protected String prefix() {
        return "[console] ";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("the console is always op");
    }

    @Override
    public boolean hasPermission(String node) {
        // Unlike Paper's console, this returns true even for permissions that default to false.
        return true;
    }
}
