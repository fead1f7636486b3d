/*
 * Runs a plugin's lifecycle on top of Bukkit. onEnable loads the config record, applies its theme,
 * registers the admin command and calls build, which runs the subclass's setup and brings modules,
 * permissions, subcommands and top-level commands in line with it. The admin command's reload
 * repeats the load, theme and build steps, so build must replace the commands of its own previous
 * run. Every command runs through answer, which turns a CommandFailure into its message and any
 * other exception into a log entry plus the config's failed message. onDisable undoes the pieces
 * one guarded step at a time.
 */
package co.callavan.xrewind.core;

import co.callavan.xrewind.core.command.CommandFailure;
import co.callavan.xrewind.core.command.CommandSpec;
import co.callavan.xrewind.core.command.Completions;
import co.callavan.xrewind.core.command.Invocation;
import co.callavan.xrewind.core.config.ConfigSpec;
import co.callavan.xrewind.core.task.Tasks;
import co.callavan.xrewind.core.text.Message;
import co.callavan.xrewind.core.text.Placeholders;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bstats.bukkit.Metrics;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The base of a plugin built on this framework. It loads the config, keeps one admin command
 * ({@code /<plugin name>}) with the plugin's subcommands and a built-in {@code reload}, and
 * applies what {@link #setup} asks for: modules, permissions and commands. A reload runs setup
 * again with the new config, so everything follows it.
 */
public abstract class XenaPlugin<C extends Record & XenaConfig> extends JavaPlugin {

    private static final Message HELP_HEADER = Message.of("<prefix><highlight><name></highlight> <version>");
    /**
     * Clicking a line suggests its command and hovering shows it; command goes in as a click
     * placeholder, while usage and description go in as text.
     */
    private static final Message HELP_LINE = Message.of("<click:suggest_command:'<command>'>"
            + "<hover:show_text:'<command>'><highlight><usage></highlight></hover></click> - <description>");
    private static final Message RELOADED = Message.of("<prefix><success>Reloaded</success> the config.");

    /** The start of a version: numbers separated by dots, as in 1.2.0. */
    private static final Pattern VERSION = Pattern.compile("\\d+(?:\\.\\d+)*");

    private final Tasks tasks = new Tasks(this);
    // The plugin's class loader only shows this class on Folia.
    private final boolean folia = classExists("io.papermc.paper.threadedregions.RegionizedServer");
    /**
     * Holds what the last build asked for; build syncs it and onDisable clears it.
     */
    private final PermissionRegistry permissions = new PermissionRegistry();
    /** Made at enable, since the logger it writes to may not exist while the plugin is built. */
    private ModuleSet modules;
    private volatile C config;
    /** Swapped whole on each build, so a command running meanwhile sees one set or the other. */
    private volatile List<CommandSpec> subcommands = List.of();
    private Command admin;
    /** The top-level commands of the last build. */
    private List<Command> commands = List.of();
    private Metrics metrics;

    protected abstract ConfigSpec<C> configSpec();

    protected abstract int bStatsId();

    /** More names for the admin command. */
    protected List<String> adminAliases() {
        return List.of();
    }

    /** Says what the plugin wants with this config. Runs at enable and on every reload. */
    protected abstract void setup(Setup setup, C config);

    /** Runs at disable, after modules, commands and permissions are gone. */
    protected void shutdown() {}

    public C config() {
        return config;
    }

    public Tasks tasks() {
        return tasks;
    }

    public boolean isFolia() {
        return folia;
    }

    @Override
    public final void onEnable() {
        modules = new ModuleSet(getLogger());
        // load never throws, so a broken file still enables the plugin with default settings.
        config = configSpec().load(configFile(), getLogger());
        Message.theme(config.theme());
        metrics = new Metrics(this, bStatsId());
        // The lower-cased name is both the admin label and the prefix every command is registered
        // under: a plugin named Demo gets /demo, also reachable as /demo:demo.
        String name = getName().toLowerCase(Locale.ROOT);
        admin = new AdminCommand(name, getName() + "'s commands.", adminAliases());
        commandMap().register(name, admin);
        // Runs after the admin command is in the map, so build's list of taken names includes it.
        build();
        // Only at enable; a reload doesn't check again.
        checkForUpdate();
    }

    @Override
    public final void onDisable() {
        // Each step runs even if one before it failed, so shutdown() always gets to save what's
        // queued.
        step("turn off the modules", () -> {
            if (modules != null) modules.clear();
        });
        step("remove the commands", () -> {
            if (admin != null) unregister(admin);
            commands.forEach(this::unregister);
            admin = null;
            commands = List.of();
            subcommands = List.of();
        });
        step("remove the permissions", permissions::clear);
        step("shut down", this::shutdown);
        if (metrics != null) {
            step("stop bStats", metrics::shutdown);
            metrics = null;
        }
    }

    private void step(String what, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException | LinkageError e) {
            // Logged with the trace under a line such as Couldn't remove the permissions cleanly.
            getLogger().log(Level.SEVERE, "Couldn't " + what + " cleanly", e);
        }
    }

    private Path configFile() {
        return getDataFolder().toPath().resolve("config.yml");
    }

    private CommandMap commandMap() {
        return getServer().getCommandMap();
    }

    private String adminPermission() {
        // Example: a plugin named Demo uses demo.admin, which gates reload and the reload help
        // line.
        return getName().toLowerCase(Locale.ROOT) + ".admin";
    }

    /** Runs setup and applies the result. */
    private void build() {
        Setup setup = new Setup();
        // The names the map holds are taken, except those of our own top-level commands, which
        // this build replaces.
        List<Command> previous = commands;
        // Commands are matched by identity, so only this plugin's own Command objects count as
        // replaceable, not another plugin's command with the same label.
        setup.reserve(commandMap().getKnownCommands().entrySet().stream()
                .filter(known -> previous.stream().noneMatch(own -> own == known.getValue()))
                .map(Map.Entry::getKey)
                .toList());
        // Added before setup runs, so the admin node belongs to every build's permission set and
        // survives reloads.
        setup.permission(adminPermission(), PermissionDefault.OP);
        setup(setup, config);
        modules.sync(setup.modules);
        permissions.sync(setup.permissions);
        // A copy, so later changes to the setup's list don't reach commands already running.
        subcommands = List.copyOf(setup.subcommands);
        // The old commands leave the map only after setup has returned; if setup throws, the
        // previous top-level commands stay registered.
        previous.forEach(this::unregister);
        List<Command> registered = new ArrayList<>();
        for (CommandSpec spec : setup.commands) {
            Command command = new SpecCommand(spec);
            // Bukkit also registers prefix:label, so a label another plugin holds still reaches
            // this command that way.
            commandMap().register(getName().toLowerCase(Locale.ROOT), command);
            registered.add(command);
        }
        commands = List.copyOf(registered);
    }

    private void unregister(Command command) {
        CommandMap map = commandMap();
        // Every label and alias, with and without the prefix, points at the command.
        map.getKnownCommands().values().removeIf(known -> known == command);
        command.unregister(map);
    }

    // ---- running commands ----------------------------------------------------------------

    private boolean may(CommandSender sender, CommandSpec spec) {
        return spec.permission().isBlank() || sender.hasPermission(spec.permission());
    }

    private void run(CommandSpec spec, CommandSender sender, String[] args) {
        if (!may(sender, spec)) {
            // Thrown rather than sent, so answer delivers it like any handler's own failure.
            throw new CommandFailure(config.errorMessages().noPermission());
        }
        // Each run gets a fresh Invocation with the error messages of the config current at that
        // moment.
        spec.handler().run(new Invocation(spec, sender, args, config.errorMessages()));
    }

    /** Runs {@code work}; a failure answers the sender, and anything else is logged as well. */
    private void answer(CommandSender sender, String label, String[] args, Runnable work) {
        // CommandFailure is caught first because it is itself a RuntimeException, which would
        // otherwise land in the logging branch.
        try {
            work.run();
        } catch (CommandFailure failure) {
            failure.send(sender);
        } catch (RuntimeException | LinkageError e) {
            // Rebuilds what was typed for the log, such as /demo near 5, with the label the sender
            // used.
            String line = args.length == 0 ? label : label + " " + String.join(" ", args);
            getLogger().log(Level.SEVERE, sender.getName() + " ran /" + line + ", which failed", e);
            config.errorMessages().failed().send(sender);
        }
    }

    private void reload(CommandSender sender) {
        if (!sender.hasPermission(adminPermission())) {
            throw new CommandFailure(config.errorMessages().noPermission());
        }
        // The record is swapped before build, so setup gets the new one; a broken file gives
        // defaults rather than stopping the reload.
        config = configSpec().load(configFile(), getLogger());
        Message.theme(config.theme());
        // If setup throws here, answer reports it and the Reloaded line is never sent.
        build();
        RELOADED.send(sender);
    }

    /** Lists the subcommands the sender may use. */
    private void help(CommandSender sender, String name) {
        // The volatile list is read once, so the help shows one build's subcommands even during a
        // reload.
        List<CommandSpec> usable = subcommands.stream().filter(spec -> may(sender, spec)).toList();
        boolean mayReload = sender.hasPermission(adminPermission());
        // A sender who may use nothing gets the no-permission message instead of a bare header.
        if (usable.isEmpty() && !mayReload) {
            throw new CommandFailure(config.errorMessages().noPermission());
        }
        HELP_HEADER.send(sender, Placeholders.text("name", getName()),
                Placeholders.text("version", getDescription().getVersion()));
        for (CommandSpec spec : usable) {
            // The suggested text ends in a space, ready for the subcommand's arguments, while the
            // shown text is the spec's usage.
            helpLine(sender, "/" + name + " " + spec.name() + " ", spec.usage(), spec.description());
        }
        if (mayReload) {
            helpLine(sender, "/" + name + " reload", "/" + name + " reload", "Read the config again.");
        }
    }

    private static void helpLine(CommandSender sender, String command, String usage, String description) {
        HELP_LINE.send(sender, Placeholders.click("command", command), Placeholders.text("usage", usage),
                Placeholders.text("description", description));
    }

    /**
     * The first spec whose name or alias matches wins, in list order, so a repeated word reaches
     * only the earlier spec; null when none matches.
     */
    private CommandSpec subcommand(String word) {
        for (CommandSpec spec : subcommands) {
            if (spec.answersTo(word)) {
                return spec;
            }
        }
        return null;
    }

    private List<String> complete(CommandSpec spec, CommandSender sender, String[] args) {
        if (!may(sender, spec)) {
            return List.of();
        }
        // A new ArrayList, so the caller gets a changeable list even when the completer returns an
        // immutable one.
        return new ArrayList<>(spec.completer().complete(sender, args));
    }

    /** The admin command: subcommands, the built-in reload, and the list of both. */
    private final class AdminCommand extends Command {

        AdminCommand(String name, String description, List<String> aliases) {
            super(name, description, "/" + name, aliases);
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            answer(sender, label, args, () -> {
                // reload is tested before the subcommand list, so through the admin command a
                // subcommand named reload is never reached.
                if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                    reload(sender);
                    return;
                }
                // For example /demo near 5 runs near with the words [5], while /demo alone or
                // /demo typo shows the help list.
                CommandSpec spec = args.length == 0 ? null : subcommand(args[0]);
                if (spec == null) {
                    // The command's own name, already in lower case.
                    help(sender, this.getName());
                } else {
                    run(spec, sender, Arrays.copyOfRange(args, 1, args.length));
                }
            });
            // Always true, so Bukkit never prints usage on its own; every reply comes from answer.
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            // Zero or one word means the first word is still being typed, so the names the sender
            // may use are offered, plus reload for admins.
            if (args.length <= 1) {
                List<String> names = new ArrayList<>();
                for (CommandSpec spec : subcommands) {
                    if (may(sender, spec)) names.add(spec.name());
                }
                if (sender.hasPermission(adminPermission())) names.add("reload");
                return Completions.matching(args.length == 0 ? "" : args[0], names);
            }
            CommandSpec spec = subcommand(args[0]);
            // Later words go to the subcommand's completer with its name cut off, matching what
            // Completer expects.
            return spec == null ? List.of() : complete(spec, sender, Arrays.copyOfRange(args, 1, args.length));
        }
    }

    /** A top-level command from {@link Setup#command}. */
    private final class SpecCommand extends Command {
        private final CommandSpec spec;

        SpecCommand(CommandSpec spec) {
            super(spec.name(), spec.description(), spec.usage(), spec.aliases());
            this.spec = spec;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            answer(sender, label, args, () -> run(spec, sender, args));
            return true;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            return complete(spec, sender, args);
        }
    }

    // ---- update check --------------------------------------------------------------------

    private void checkForUpdate() {
        // The settings and running version are read now, on the enabling thread, and handed to the
        // async task.
        UpdateCheckerSettings settings = config.updateChecker();
        if (settings.enabled()) {
            String running = getDescription().getVersion();
            tasks.async(() -> fetchNewest(settings.url().strip(), running));
        }
    }

    /** Reads the newest version from {@code url} and says in the console when it is newer. */
    private void fetchNewest(String url, String running) {
        String answer;
        // Timeouts keep a silent address from holding a thread for long.
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()) {
            // URI.create throws IllegalArgumentException on a malformed address, which the
            // RuntimeException catch turns into a warning.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).build();
            answer = client.send(request, HttpResponse.BodyHandlers.ofString()).body().strip();
        } catch (IOException | RuntimeException e) {
            // One line, no trace: being offline isn't a fault of the plugin.
            // A refused connection comes without a message of its own.
            updateFailed(url, e.getMessage() == null ? "couldn't reach it (" + e.getClass().getSimpleName() + ")"
                    : e.getMessage());
            return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        // Both sides are cut to their leading number, so 1.2.0-SNAPSHOT compares as 1.2.0; when
        // the running version has no number, nothing is logged.
        String newest = version(answer);
        String current = version(running);
        if (newest == null) {
            updateFailed(url, "it didn't answer with a version number");
        } else if (current != null && newer(newest, current)) {
            getLogger().info("A new version of " + getName() + " is out: " + newest + " (this server has "
                    + running + ").");
        }
    }

    private void updateFailed(String url, String reason) {
        getLogger().warning("Couldn't check for a new version at " + url + ": " + reason);
    }

    /** The version number {@code text} starts with, or null. */
    private static String version(String text) {
        // lookingAt anchors at the start but not the end, so 2.0 beta gives 2.0 while v2.0 gives
        // null.
        Matcher matcher = VERSION.matcher(text);
        return matcher.lookingAt() ? matcher.group() : null;
    }

    /** Compares number by number, a missing number counting as 0, so 1.10 is newer than 1.9. */
    private static boolean newer(String candidate, String current) {
        String[] a = candidate.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Example: 1.10 against 1.9 finds 1 = 1, then 10 > 9, so newer; 1.2 against 1.2.0 pads
            // the missing part with 0 and finds them equal, so not newer.
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
