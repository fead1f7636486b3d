/*
 * Builds the maintenance subcommands purge and import, each of which checks its arguments and then
 * delegates to Upkeep. Purge reuses LookupCommands.parse, so its time follows the lookup syntax.
 * Import accepts only the coreprotect source, with an optional #again flag.
 */
package co.callavan.xrewind.command;

import co.callavan.xrewind.XRewind;
import co.callavan.xrewind.core.command.CommandSpec;
import co.callavan.xrewind.core.command.Completions;
import co.callavan.xrewind.maintain.Upkeep;
import co.callavan.xrewind.query.Query;

import java.util.Arrays;
import java.util.List;

/** Upkeep: purge old history, import CoreProtect. */
public final class UpkeepCommands {

    private UpkeepCommands() {
    }

    /**
     * Import completion offers coreprotect for the first argument and #again for any later one.
     */
    public static List<CommandSpec> specs(XRewind rewind, Upkeep upkeep) {
        return List.of(
                CommandSpec.named("purge").permission("xrewind.purge")
                        .description("Delete history older than a time.")
                        .usage("/xrewind purge t:<time>")
                        .completes((sender, args) -> Completions.matching(
                                args.length == 0 ? "" : args[args.length - 1],
                                List.of("t:30d", "t:90d")))
                        .executes(invocation -> {
                            // Only the parsed time is used here; other keys pass through the
                            // parser but are ignored.
                            Query query = LookupCommands.parse(rewind,
                                    invocation.size() == 0 ? List.of()
                                            : Arrays.asList(invocation.rest(0).split(" ")));
                            // A zero time is rejected with the usage message, so purge never
                            // receives 0 seconds.
                            if (query.seconds() == 0) {
                                throw invocation.usage();
                            }
                            upkeep.purge(invocation.sender(), query.seconds());
                        }),

                CommandSpec.named("import").permission("xrewind.admin")
                        .description("Import CoreProtect's history.")
                        .usage("/xrewind import coreprotect [#again]")
                        .completes((sender, args) -> args.length <= 1
                                ? Completions.matching(args.length == 0 ? "" : args[0], List.of("coreprotect"))
                                : Completions.matching(args[args.length - 1], List.of("#again")))
                        .executes(invocation -> {
                            // The literal is the receiver and equalsIgnoreCase returns false for
                            // null, so a missing first argument shows usage.
                            if (!"coreprotect".equalsIgnoreCase(invocation.arg(0))) {
                                throw invocation.usage();
                            }
                            // #again is optional, and any other second argument, or none, passes
                            // false.
                            upkeep.importCoreProtect(invocation.sender(),
                                    "#again".equalsIgnoreCase(invocation.arg(1)));
                        })
        );
    }
}
