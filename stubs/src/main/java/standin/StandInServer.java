// Stand-in for Paper's server, written from this project's callers.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server: plug-ins in their own class loaders, a main thread ticking 20 times a
 * second, the schedulers, and console lines (stand-in verbs, `wait`, or commands). Every line it
 * prints goes to standard output and is kept for tests.
 */
public final class StandInServer implements Server {
    private static volatile StandInServer current;

    private final Path folder;
    private final boolean folia;
    private final List<String> output = new ArrayList<>();
    private final Plugins plugins = new Plugins(this);
    private final Services services = new Services();
    private final Commands commands = new Commands();
    private final Schedulers schedulers = new Schedulers(this);
    private final Logger log = logger("Server");
    private final Console console = new Console();
    private volatile Game game;
    private volatile boolean stopping;

    private StandInServer(Path folder, boolean folia) {
        this.folder = folder.toAbsolutePath();
        this.folia = folia;
    }

    /**
     * Starts a server in {@code folder}: writes plugins/bStats/config.yml with bStats off, then
     * loads each plug-in path (a jar, or a folder with plugin.yml at its root) in the order given,
     * and enables them. Returns once they are enabled and the main thread ticks.
     */
    public static StandInServer start(Path folder, boolean folia, Path... plugins) {
        StandInServer server = new StandInServer(folder, folia);
        current = server;
        Bukkit.setServer(server);
        server.boot(plugins);
        return server;
    }

    /** The running server (the last one started). */
    public static StandInServer get() {
        return current;
    }

    private void boot(Path[] paths) {
        try {
            Path bStats = folder.resolve("plugins").resolve("bStats");
            Files.createDirectories(bStats);
            // Written before any plug-in loads, so bStats never sends anything from here.
            Files.writeString(bStats.resolve("config.yml"), """
                    # bStats is off on the stand-in server, so nothing is ever sent.
                    enabled: false
                    serverUuid: 00000000-0000-0000-0000-000000000000
                    logFailedRequests: false
                    logSentData: false
                    logResponseStatusText: false
                    """);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        log.info("Starting the stand-in " + getName() + " server in " + folder);
        game = new Game();
        schedulers.start();
        onMain(() -> {
            plugins.load(paths);
            plugins.enableAll();
        });
        // Like a real server's start-up time, this lets the plug-ins' start-up work (opening storage) finish.
        schedulers.settle(10_000);
        log.info("Done! Type a stand-in verb, a command, `wait <seconds>` or `stop`.");
    }

    public Path folder() {
        return folder;
    }

    public boolean folia() {
        return folia;
    }

    public Game game() {
        return game;
    }

    Schedulers schedulers() {
        return schedulers;
    }

    Logger log() {
        return log;
    }

    // ---- Output

    /** Prints one line to standard output and keeps it for output() and awaitLine(). */
    public void print(String line) {
        synchronized (output) {
            output.add(line);
            System.out.println(line);
            output.notifyAll();
        }
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** The first printed line, old or new, that contains the text; AssertionError when none comes in time. */
    public String awaitLine(String contains, Duration timeout) {
        long deadline = System.nanoTime() + timeout.toNanos();
        synchronized (output) {
            int checked = 0;
            while (true) {
                for (; checked < output.size(); checked++) {
                    if (output.get(checked).contains(contains)) {
                        return output.get(checked);
                    }
                }
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    throw new AssertionError("no line containing \"" + contains + "\" within " + timeout);
                }
                try {
                    output.wait(TimeUnit.NANOSECONDS.toMillis(left) + 1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError("interrupted waiting for \"" + contains + "\"", e);
                }
            }
        }
    }

    /** A logger whose lines print as "[name] message", with the stack trace of any exception. */
    Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        Formatter formatter = new Formatter() {
            @Override
            public String format(LogRecord record) {
                return formatMessage(record);
            }
        };
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + formatter.format(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    trace.toString().lines().forEach(StandInServer.this::print);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    // ---- Console lines and threads

    /**
     * Runs a console line as typed (a stand-in verb, `wait <seconds>`, `advance <seconds>`, `stop`, or a command) and
     * returns once it ran. `advance` moves the async timer's clock forward, so delayed and repeating async tasks come
     * due that much sooner.
     */
    public void run(String line) {
        String text = line.strip();
        if (text.startsWith("/")) {
            text = text.substring(1).strip();
        }
        if (text.isEmpty()) {
            return;
        }
        String[] words = text.split("\\s+");
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "stop" -> {
                stop();
                return;
            }
            case "wait" -> {
                pause(words);
                return;
            }
            case "advance" -> {
                try {
                    long seconds = Long.parseLong(words[1]);
                    schedulers.advance(TimeUnit.SECONDS.toNanos(seconds));
                    print("[game] the async clock moved " + seconds + "s forward");
                } catch (RuntimeException e) {
                    log.warning("Usage: advance <seconds>");
                }
                return;
            }
            default -> {
            }
        }
        if (stopping) {
            log.warning("The server is stopped; ignored: " + text);
            return;
        }
        String command = text;
        try {
            onMain(() -> {
                if (!Verbs.run(this, command)) {
                    dispatchCommand(console, command);
                }
            });
        } catch (RuntimeException | Error e) {
            log.log(Level.SEVERE, "Error running the console line: " + command, e);
        }
    }

    private void pause(String[] words) {
        double seconds;
        try {
            seconds = Double.parseDouble(words[1]);
        } catch (RuntimeException e) {
            log.warning("Usage: wait <seconds>");
            return;
        }
        try {
            Thread.sleep((long) (seconds * 1000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the job on the main thread (right away when already on it) and waits for it; its exception is rethrown. */
    void onMain(Runnable job) {
        if (isPrimaryThread()) {
            job.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        Runnable wrapped = () -> {
            try {
                job.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        };
        if (!schedulers.post(wrapped)) {
            throw new IllegalStateException("the server has stopped");
        }
        while (true) {
            try {
                done.get(100, TimeUnit.MILLISECONDS);
                return;
            } catch (TimeoutException e) {
                if (!schedulers.alive() && !done.isDone()) {
                    throw new IllegalStateException("the server has stopped");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted", e);
            } catch (ExecutionException e) {
                if (e.getCause() instanceof RuntimeException runtime) {
                    throw runtime;
                }
                if (e.getCause() instanceof Error error) {
                    throw error;
                }
                throw new IllegalStateException(e.getCause());
            }
        }
    }

    /** As the `stop` console line: disables the plug-ins in reverse order, then ends the schedulers' threads. */
    public void stop() {
        synchronized (this) {
            if (stopping) {
                return;
            }
            stopping = true;
        }
        log.info("Stopping the server");
        if (!isPrimaryThread()) {
            schedulers.settle(10_000);
        }
        try {
            onMain(plugins::disableAll);
        } catch (RuntimeException | Error e) {
            log.log(Level.SEVERE, "Error disabling the plug-ins", e);
        }
        schedulers.shutdown();
        plugins.close();
        log.info("Stopped");
    }

    /** Calls the event's listeners on the thread its kind needs (an async event off the main thread) and returns it. */
    public <T extends Event> T fire(T event) {
        if (event.isAsynchronous() != isPrimaryThread()) {
            plugins.callEvent(event);
        } else if (event.isAsynchronous()) {
            CompletableFuture.runAsync(() -> plugins.callEvent(event), schedulers.pool()).join();
        } else {
            onMain(() -> plugins.callEvent(event));
        }
        return event;
    }

    public ConsoleCommandSender console() {
        return console;
    }

    public EntityScheduler entityScheduler(Entity entity) {
        return schedulers.entity(entity);
    }

    /** Whether an entity is still in the game: a player until they quit, anything else always. */
    boolean present(Entity entity) {
        return !(entity instanceof Player player) || game.player(player.getUniqueId()) == player;
    }

    // ---- Server

    @Override
    public String getName() {
        return folia ? "Folia" : "Paper";
    }

    @Override
    public String getVersion() {
        // A fixed text here, unlike Paper, whose version string names the build that is running.
        return "stand-in (MC: 1.21.8)";
    }

    @Override
    public boolean getOnlineMode() {
        // Always true here, unlike Paper, which reports the online-mode setting from the server's
        // configuration.
        return true;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return game.players();
    }

    @Override
    public Player getPlayer(UUID id) {
        return game.player(id);
    }

    @Override
    public World getWorld(String name) {
        return game.world(name);
    }

    @Override
    public List<World> getWorlds() {
        return game.worlds();
    }

    @Override
    public BlockData createBlockData(String data) {
        return game.createBlockData(data);
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public CommandMap getCommandMap() {
        return commands;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        try {
            if (commands.dispatch(sender, commandLine)) {
                return true;
            }
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
        } catch (Throwable e) {
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command",
                    NamedTextColor.RED));
            log.log(Level.SEVERE, "Command exception: /" + commandLine, e);
        }
        return false;
    }

    @Override
    public boolean isPrimaryThread() {
        return schedulers.isMainThread();
    }

    @Override
    public BukkitScheduler getScheduler() {
        return schedulers.bukkit;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return schedulers.async;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return schedulers.global;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return schedulers.region;
    }
}
