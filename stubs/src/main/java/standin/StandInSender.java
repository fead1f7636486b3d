// Stand-in for Paper's server, written from this project's callers.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;

/** Base of the console and of every player: name, messages, op, permissions. */
public abstract class StandInSender implements CommandSender {
    private final String name;
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile boolean op;

    protected StandInSender(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Every message this sender was sent, as plain text, oldest first. */
    public List<String> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    /** The start of each printed line for this sender. */
    protected String prefix() {
        return "[to " + name + "] ";
    }

    private void receive(String text) {
        synchronized (messages) {
            messages.add(text);
        }
        StandInServer.get().print(prefix() + text);
    }

    // Every Component message of Audience ends here.
    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        receive(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public void sendActionBar(Component message) {
        receive("[action bar] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        op = value;
    }

    /** Sets a permission for this sender; it wins over the permission's default. */
    public void perm(String node, boolean value) {
        permissions.put(node.toLowerCase(Locale.ROOT), value);
    }

    @Override
    public boolean hasPermission(String node) {
        // Only the exact node is looked up: unlike Bukkit, a node set with perm does not pass its
        // value down to the children of the registered permission.
        Boolean set = permissions.get(node.toLowerCase(Locale.ROOT));
        if (set != null) {
            return set;
        }
        Permission registered = StandInServer.get().getPluginManager().getPermission(node);
        return registered != null ? registered.getDefault().getValue(isOp()) : isOp();
    }
}
