/*
 * Builds the rollback subcommands, which hand the actual work to Rollbacks. Rollback and restore
 * share LookupCommands' parser and completer and differ only in the last argument to
 * Rollbacks.run: false for rollback, true for restore. Apply and cancel act on the invoking
 * player, while undo accepts any sender.
 */
package co.callavan.xrewind.command;

import co.callavan.xrewind.XRewind;
import co.callavan.xrewind.core.command.CommandSpec;
import co.callavan.xrewind.rollback.Rollbacks;

import java.util.Arrays;
import java.util.List;

/**
 * User-facing: rollback, restore, apply, cancel, undo.
 */
public final class RollbackCommands {

    private RollbackCommands() {
    }

    /**
     * Restore has its own xrewind.restore permission, while apply, cancel and undo share
     * xrewind.rollback.
     */
    public static List<CommandSpec> specs(XRewind rewind, Rollbacks rollbacks) {
        return List.of(
                CommandSpec.named("rollback").aliases(List.of("rb")).permission("xrewind.rollback")
                        .description("Undo matching changes.")
                        .usage("/xrewind rollback t:<time> [u:<player>] [r:<radius>] "
                                + "[a:<action>] [i:<blocks>] [e:<exclude>] [#preview]")
                        .completes(LookupCommands.params(true))
                        .executes(invocation -> rollbacks.run(
                                invocation.sender(), LookupCommands.parse(rewind, args(invocation.rest(0))),
                                false)),

                CommandSpec.named("restore").aliases(List.of("rs")).permission("xrewind.restore")
                        .description("Put back what a rollback undid.")
                        .usage("/xrewind restore t:<time> [u:<player>] [r:<radius>] "
                                + "[a:<action>] [i:<blocks>] [e:<exclude>] [#preview]")
                        .completes(LookupCommands.params(true))
                        .executes(invocation -> rollbacks.run(
                                invocation.sender(), LookupCommands.parse(rewind, args(invocation.rest(0))),
                                true)),

                CommandSpec.named("apply").permission("xrewind.rollback")
                        .description("Apply your preview.")
                        .usage("/xrewind apply")
                        .executes(invocation -> rollbacks.apply(invocation.player())),

                CommandSpec.named("cancel").permission("xrewind.rollback")
                        .description("Drop your preview.")
                        .usage("/xrewind cancel")
                        .executes(invocation -> rollbacks.cancel(invocation.player())),

                CommandSpec.named("undo").permission("xrewind.rollback")
                        .description("Revert your last rollback or restore.")
                        .usage("/xrewind undo")
                        .executes(invocation -> rollbacks.undo(invocation.sender()))
        );
    }

    /**
     * Rollback and restore pass rest(0) here unchecked, so a null remainder becomes an empty token
     * list.
     */
    private static List<String> args(String rest) {
        // Splits on single spaces and leaves the empty tokens from repeated spaces for parse to
        // drop.
        return rest == null ? List.of() : Arrays.asList(rest.split(" "));
    }
}
