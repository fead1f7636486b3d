/*
 * Builds tab-completion lists by keeping the candidates that begin with the typed word, ignoring
 * case; players() runs online names through the same filter.
 */
package co.callavan.xrewind.core.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Helpers for {@link Completer}s. */
public final class Completions {

    private Completions() {}

    /** The names of online players that start with {@code prefix}, in any case. */
    public static List<String> players(CommandSender sender, String prefix) {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return matching(prefix, names);
    }

    /** The offers that start with {@code token}, in any case, in their own order. */
    public static List<String> matching(String token, Collection<String> offers) {
        // An empty token matches every offer; for example, token re keeps reload and Remove but
        // drops near.
        List<String> matches = new ArrayList<>();
        for (String offer : offers) {
            // regionMatches with ignoreCase compares char by char, so no locale can change the
            // result the way toLowerCase could.
            if (offer.regionMatches(true, 0, token, 0, token.length())) {
                // An offer shorter than the token never matches, since regionMatches fails when
                // the region runs past the offer's end.
                matches.add(offer);
            }
        }
        return matches;
    }
}
