/*
 * Describes a command through a fluent Builder whose executes call is the last step, so every spec
 * has a handler. The plugin base reads the name and aliases to register or match it, the
 * permission to gate running, help and completion, the usage and description for help lines, and
 * the completer and handler for tab completion and running.
 */
package co.callavan.xrewind.core.command;

import java.util.List;

import org.bukkit.permissions.PermissionDefault;

/**
 * A command or subcommand: its name, aliases, permission, help text, completion and handler.
 *
 * <pre>{@code
 * CommandSpec.named("near").permission("xrewind.lookup")
 *         .description("What changed nearby.")
 *         .usage("/xrewind near")
 *         .executes(invocation -> ...);
 * }</pre>
 */
public final class CommandSpec {

    /** What a command does when run. */
    @FunctionalInterface
    public interface Handler {
        void run(Invocation invocation);
    }

    private final String name;
    /**
     * An immutable copy once set through the builder, so callers can't change it later.
     */
    private final List<String> aliases;
    private final String permission;
    private final String description;
    private final String usage;
    private final Completer completer;
    private final Handler handler;

    private CommandSpec(Builder builder, Handler handler) {
        this.name = builder.name;
        this.aliases = builder.aliases;
        this.permission = builder.permission;
        this.description = builder.description;
        this.usage = builder.usage;
        this.completer = builder.completer;
        this.handler = handler;
    }

    public static Builder named(String name) {
        return new Builder(name);
    }

    public String name() {
        return name;
    }

    public List<String> aliases() {
        return aliases;
    }

    /** The node the sender needs; blank when anyone may run it. */
    public String permission() {
        return permission;
    }

    /** Every command is for ops until a permissions plugin says otherwise. */
    public PermissionDefault permissionDefault() {
        return PermissionDefault.OP;
    }

    public String description() {
        return description;
    }

    public String usage() {
        return usage;
    }

    /** Offers nothing when none was given. */
    public Completer completer() {
        return completer;
    }

    public Handler handler() {
        return handler;
    }

    /** Whether {@code word} is the name or an alias, in any case. */
    public boolean answersTo(String word) {
        // The admin command picks its subcommand this way: a spec named near with alias n answers
        // to NEAR and to n alike.
        return name.equalsIgnoreCase(word) || aliases.stream().anyMatch(word::equalsIgnoreCase);
    }

    public static final class Builder {
        private final String name;
        private List<String> aliases = List.of();
        /**
         * Blank means no check: anyone may run it, and it shows in everyone's help and completion.
         */
        private String permission = "";
        private String description = "";
        private String usage = "";
        private Completer completer = (sender, args) -> List.of();

        private Builder(String name) {
            this.name = name;
        }

        public Builder aliases(List<String> aliases) {
            // Copied, so later changes to the caller's list don't reach the spec; List.copyOf also
            // refuses null entries.
            this.aliases = List.copyOf(aliases);
            return this;
        }

        public Builder permission(String node) {
            this.permission = node;
            return this;
        }

        public Builder description(String text) {
            this.description = text;
            return this;
        }

        public Builder usage(String text) {
            this.usage = text;
            return this;
        }

        public Builder completes(Completer completer) {
            this.completer = completer;
            return this;
        }

        /** The last call: the handler completes the spec. */
        public CommandSpec executes(Handler handler) {
            // The builder's values are read now, and all of them are immutable, so a later change
            // to the builder leaves this spec alone.
            return new CommandSpec(this, handler);
        }
    }
}
