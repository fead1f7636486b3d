/*
 * Logs player-written text as text entries. Sign edits are logged with the sign's position, chat
 * messages with the world name only, and commands with the player's block position. Each nested
 * module holds only the queue passed to its constructor and shares no other state, and the outer
 * class can't be instantiated from outside.
 */
package co.callavan.xrewind.listen;

import co.callavan.xrewind.core.ListenerModule;
import co.callavan.xrewind.log.Actions;
import co.callavan.xrewind.log.Actor;
import co.callavan.xrewind.log.Entry;
import co.callavan.xrewind.log.LogQueue;
import co.callavan.xrewind.storage.Clock;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.Plugin;

/** The three listeners that hold text rather than blocks, entities, or inventories. */
public final class Words {
    private Words() {}

    public static final class Signs extends ListenerModule {
        private final LogQueue queue;
        public Signs(Plugin plugin, LogQueue queue) { super(plugin); this.queue = queue; }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        void onSign(SignChangeEvent event) {
            // non-blank lines, joined into one entry
            List<String> written = new ArrayList<>(4);
            // Each line is serialized to unformatted plain text and trimmed; lines "Hi", "", "
            // there ", "" become "Hi | there".
            for (Component line : event.lines()) {
                var s = PlainTextComponentSerializer.plainText().serialize(line).strip();
                if (!s.isEmpty()) written.add(s);
            }
            // A sign whose lines are all blank logs nothing.
            if (written.isEmpty()) return;
            Block block = event.getBlock();
            queue.add(new Entry.Text(Clock.now(), Actor.of(event.getPlayer()),
                    block.getWorld().getName(), block.getX(), block.getY(), block.getZ(),
                    Actions.SIGN, String.join(" | ", written)));
        }
    }

    /** Chat messages, logged without a position. */
    public static final class Chat extends ListenerModule {
        private final LogQueue queue;
        public Chat(Plugin plugin, LogQueue queue) { super(plugin); this.queue = queue; }

        /**
         * Chat events are usually delivered off the main server thread, so this add can run at the
         * same time as adds from the other listeners.
         */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        void onChat(AsyncChatEvent event) {
            Player player = event.getPlayer();
            // The coordinates are fixed at zero. originalMessage is the text as the player sent
            // it, before other listeners changed the message.
            queue.add(new Entry.Text(Clock.now(), Actor.of(player),
                    player.getWorld().getName(), 0, 0, 0, Actions.CHAT,
                    PlainTextComponentSerializer.plainText()
                            .serialize(event.originalMessage())));
        }
    }

    public static final class Commands extends ListenerModule {
        private final LogQueue queue;
        public Commands(Plugin plugin, LogQueue queue) { super(plugin); this.queue = queue; }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        void onCommand(PlayerCommandPreprocessEvent event) {
            Player player = event.getPlayer();
            Location loc = player.getLocation();
            // getMessage includes the leading slash and all arguments. At MONITOR it reflects any
            // changes made by earlier handlers.
            queue.add(new Entry.Text(Clock.now(), Actor.of(player),
                    loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(),
                    Actions.COMMAND, event.getMessage()));
        }
    }
}
