/*
 * Builds the lookup subcommands and supplies the parsing and tab-completion helpers that the
 * rollback and upkeep commands reuse. An executor turns the typed arguments into a Query through
 * parse, checks any extra permission the query needs, and hands it to Lookups with the sender's
 * center and page one. Parse errors come back as a CommandFailure carrying the configured invalid
 * message. Completion offers keys, flags or per-key values, depending on the token being typed.
 */
package co.callavan.xrewind.command;

import co.callavan.xrewind.XRewind;
import co.callavan.xrewind.core.command.CommandFailure;
import co.callavan.xrewind.core.command.CommandSpec;
import co.callavan.xrewind.core.command.Completer;
import co.callavan.xrewind.core.command.Completions;
import co.callavan.xrewind.core.text.Placeholders;
import co.callavan.xrewind.query.Inspector;
import co.callavan.xrewind.query.Lookups;
import co.callavan.xrewind.query.Params;
import co.callavan.xrewind.query.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;

/**
 * User-facing: inspect, lookup, page, near.
 */
public final class LookupCommands {

    /**
     * This permission is needed on top of xrewind.lookup, and only when the parsed query reports
     * wantsPrivate.
     */
    public static final String CHAT_PERMISSION = "xrewind.lookup.chat";

    /**
     * Offered when the token being typed starts with none of the value keys handled below, for
     * example an empty token.
     */
    private static final List<String> KEYS = List.of("u:", "t:", "r:", "a:", "i:", "e:", "w:");
    /**
     * Added to KEYS only when params is built with withFlags true, and every caller in these files
     * passes true.
     */
    private static final List<String> FLAGS = List.of("#preview", "#count", "#silent");
    /**
     * Values offered after a:, each given the a: prefix again so the completion replaces the whole
     * token.
     */
    private static final List<String> ACTIONS = List.of("block", "+block", "-block",
            "container", "+container", "-container", "kill", "click", "sign",
            "chat", "command", "session", "+session", "-session");

    private LookupCommands() {
    }

    /**
     * Returns the four specs as a fixed list, and each executor closes over the given rewind,
     * lookups and inspector.
     */
    public static List<CommandSpec> specs(XRewind rewind, Lookups lookups, Inspector inspector) {
        // The page spec reads its number with invocation.integer, passing 1 and Lookups.MAX_PAGE
        // as the bounds.
        return List.of(
                CommandSpec.named("inspect").aliases(List.of("i")).permission("xrewind.inspect")
                        .description("Click blocks to see their history.")
                        .usage("/xrewind inspect")
                        .executes(invocation -> {
                            // Inspect needs a Player. Toggle's result picks the message: true
                            // sends inspectorOn, false sends inspectorOff.
                            Player player = invocation.player();
                            (inspector.toggle(player)
                                    ? rewind.config().messages().lookup().inspectorOn()
                                    : rewind.config().messages().lookup().inspectorOff()).send(player);
                        }),

                CommandSpec.named("lookup").aliases(List.of("l")).permission("xrewind.lookup")
                        .description("Search the history.")
                        .usage("/xrewind lookup [u:<player>] [t:<time>] [r:<radius>] "
                                + "[a:<action>] [i:<blocks>] [e:<exclude>]")
                        .completes(LookupCommands.params(true))
                        .executes(invocation -> {
                            // With no arguments the list is empty rather than one blank token.
                            // Otherwise the rest is split on single spaces, so a double space
                            // yields an empty token, which parse later drops.
                            List<String> tokens = invocation.size() == 0
                                    ? List.of() : Arrays.asList(invocation.rest(0).split(" "));
                            Query query = LookupCommands.parse(rewind, tokens);
                            // Checked after parsing, since only the parsed query can tell whether
                            // private records are wanted.
                            if (query.wantsPrivate()) {
                                invocation.require(CHAT_PERMISSION);
                            }
                            // Every new lookup starts at page 1 and is centered on the point that
                            // centerOf computes for the sender.
                            lookups.run(invocation.sender(), query,
                                    Lookups.centerOf(invocation.sender()), 1, false);
                        }),

                CommandSpec.named("page").permission("xrewind.lookup")
                        .description("Another page of your last lookup.")
                        .usage("/xrewind page <number>")
                        .executes(invocation -> lookups.page(invocation.sender(),
                                invocation.integer(0, 1, Lookups.MAX_PAGE))),

                CommandSpec.named("near").permission("xrewind.lookup")
                        .description("What changed within 5 blocks in the last 3 days.")
                        .usage("/xrewind near")
                        .executes(invocation -> {
                            // Near needs a Player and runs a fixed query of radius 5 and time 3d.
                            // It calls Params.parse directly, not parse, so it relies on those
                            // fixed tokens being valid.
                            Player player = invocation.player();
                            lookups.run(player, Params.parse(List.of("r:5", "t:3d")),
                                    Lookups.centerOf(player), 1, false);
                        })
        );
    }

    /** Parses a token list into a query, reporting parse errors with the configured message. */
    static Query parse(XRewind rewind, List<String> tokens) {
        try {
            // Blank tokens are removed first, so "r:5  t:3d" with two spaces parses the same as
            // with one.
            return Params.parse(tokens.stream().filter(token -> !token.isBlank()).toList());
        } catch (IllegalArgumentException error) {
            // Only IllegalArgumentException is converted, with its message filling the reason
            // placeholder; any other exception propagates unchanged.
            throw new CommandFailure(rewind.config().messages().lookup().invalid(),
                    Placeholders.text("reason", error.getMessage()));
        }
    }

    /**
     * Completion for the parameter list. The key being typed decides what is
     * offered: a value after {@code u:} offers player names, after {@code a:}
     * the action list, and so on.
     */
    static Completer params(boolean withFlags) {
        // Looks only at the last argument, so earlier tokens never narrow the offers, and an empty
        // argument array counts as an empty token.
        return (sender, args) -> {
            String token = args.length == 0 ? "" : args[args.length - 1];
            // The lower-cased copy only detects the key, so "U:" also works. The original token
            // keeps its case for filtering and for the text after the colon.
            String lower = token.toLowerCase(Locale.ROOT);
            List<String> offers = new ArrayList<>();
            if (lower.startsWith("u:")) {
                // What follows u: goes to Completions.players, and the names are returned
                // directly, skipping the final matching step.
                Completions.players(sender, token.substring(2)).forEach(name -> offers.add("u:" + name));
                return offers;
            }
            if (lower.startsWith("a:")) {
                ACTIONS.forEach(action -> offers.add("a:" + action));
            } else if (lower.startsWith("w:")) {
                // Lists the worlds loaded at the moment of completion, not a fixed set.
                Bukkit.getWorlds().stream().map(WorldInfo::getName)
                        .forEach(name -> offers.add("w:" + name));
            } else if (lower.startsWith("r:")) {
                // Fixed samples; the r: and t: suggestions are examples, not the full range of
                // accepted values.
                offers.addAll(List.of("r:10", "r:#world", "r:#global"));
            } else if (lower.startsWith("t:")) {
                offers.addAll(List.of("t:1h", "t:1d", "t:1w"));
            } else {
                offers.addAll(KEYS);
                if (withFlags) {
                    offers.addAll(FLAGS);
                }
            }
            // The remaining branches filter against the original token, so typing "t:1" narrows
            // within t:1h, t:1d and t:1w.
            return Completions.matching(token, offers);
        };
    }
}
