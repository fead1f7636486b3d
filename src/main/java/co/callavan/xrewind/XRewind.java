/*
 * Wires xRewind together: each setup syncs storage, starts the writer, registers the API and every
 * logging listener its config turns on, then adds the upkeep, lookup, rollback and status
 * subcommands. Storage, the queue and writer, the API and the lookup and rollback engines are
 * built once and reused by later setups, so rebuilt listeners and commands share the same
 * instances. Shutdown clears the inspector, stops rollbacks, then lets the writer drain.
 */
package co.callavan.xrewind;

import co.callavan.xrewind.command.LookupCommands;
import co.callavan.xrewind.command.RollbackCommands;
import co.callavan.xrewind.command.StatusCommand;
import co.callavan.xrewind.command.UpkeepCommands;
import co.callavan.xrewind.config.XRConfig;
import co.callavan.xrewind.core.Setup;
import co.callavan.xrewind.core.XenaPlugin;
import co.callavan.xrewind.core.config.ConfigSpec;
import co.callavan.xrewind.listen.BlockBreaks;
import co.callavan.xrewind.listen.BlockPlaces;
import co.callavan.xrewind.listen.Containers;
import co.callavan.xrewind.listen.Explosions;
import co.callavan.xrewind.listen.Fire;
import co.callavan.xrewind.listen.Hoppers;
import co.callavan.xrewind.listen.Kills;
import co.callavan.xrewind.listen.Liquids;
import co.callavan.xrewind.listen.Mobs;
import co.callavan.xrewind.listen.Pistons;
import co.callavan.xrewind.listen.RecentBreaks;
import co.callavan.xrewind.listen.Sessions;
import co.callavan.xrewind.listen.Small;
import co.callavan.xrewind.listen.Words;
import co.callavan.xrewind.log.LogQueue;
import co.callavan.xrewind.log.Writer;
import co.callavan.xrewind.maintain.AutoPurge;
import co.callavan.xrewind.maintain.Upkeep;
import co.callavan.xrewind.query.Inspector;
import co.callavan.xrewind.query.Lookups;
import co.callavan.xrewind.rollback.Rollbacks;
import co.callavan.xrewind.storage.Storage;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.bukkit.permissions.PermissionDefault;

public class XRewind extends XenaPlugin<XRConfig> {

    /**
     * Built lazily by storage(), not in setup, so the writer's database supplier can reach it too.
     */
    private Storage storage;
    /**
     * Set only inside writer(); read it through queue() unless writer() is known to have run.
     */
    private LogQueue queue;
    private Writer writer;
    private Lookups lookups;
    private Inspector inspector;
    private Rollbacks rollbacks;
    private Upkeep upkeep;
    // Recent breaks, shared by the block-break and explosion listeners.
    private final RecentBreaks recent = new RecentBreaks();

    private Api api;

    @Override
    protected ConfigSpec<XRConfig> configSpec() {
        return XRConfig.SPEC;
    }

    @Override
    protected int bStatsId() {
        return 35410;
    }

    @Override
    protected List<String> adminAliases() {
        return List.of("xr");
    }

    @Override
    protected void setup(Setup setup, XRConfig config) {
        // Kept across setups, so a rebuild registers the same service object it had before.
        if (api == null) {
            api = new Api(this);
        }
        setup.module("api", () -> api);

        // Storage takes the new config before the writer starts, so the writer's first database
        // lookup sees the synced settings.
        storage().sync(config.storage());
        writer().start();

        var logging = config.log();
        // The queue is non-null here because writer() on the line above built it.
        queue.excludeWorlds(Set.copyOf(logging.excludedWorlds()));
        module(setup, logging.blockBreak(), "block-break", () -> new BlockBreaks(this, queue, recent));
        module(setup, logging.blockPlace(), "block-place", () -> new BlockPlaces(this, queue));
        module(setup, logging.explosions(), "explosions", () -> new Explosions(this, queue, recent));
        module(setup, logging.fire(), "fire", () -> new Fire(this, queue));
        module(setup, logging.liquids(), "liquids", () -> new Liquids(this, queue));
        module(setup, logging.pistons(), "pistons", () -> new Pistons(this, queue));
        module(setup, logging.mobs(), "mobs", () -> new Mobs(this, queue));
        module(setup, logging.signs(), "signs", () -> new Words.Signs(this, queue));
        module(setup, logging.containers(), "containers", () -> new Containers(this, queue));
        module(setup, logging.hoppers(), "hoppers", () -> new Hoppers(this, queue));
        module(setup, logging.kills(), "kills", () -> new Kills(this, queue));
        module(setup, logging.clicks(), "clicks", () -> new Small.Clicks(this, queue));
        module(setup, logging.leafDecay(), "leaf-decay", () -> new Small.LeafDecay(this, queue));
        module(setup, logging.sessions(), "sessions", () -> new Sessions(this, queue));
        module(setup, logging.chat(), "chat", () -> new Words.Chat(this, queue));
        module(setup, logging.commands(), "commands", () -> new Words.Commands(this, queue));

        // Lookups, inspector, rollbacks and upkeep are built together on the first setup only;
        // later setups reuse them when registering commands.
        if (lookups == null) {
            lookups = new Lookups(this);
            inspector = new Inspector(this, lookups);
            rollbacks = new Rollbacks(this);
            upkeep = new Upkeep(this);
        }
        // A keep-days of zero or less means no automatic purge module is registered.
        if (config.purge().keepDays() > 0) {
            setup.module("purge", () -> new AutoPurge(this));
        }
        for (var spec : UpkeepCommands.specs(this, upkeep)) {
            setup.subcommand(spec);
        }
        for (var spec : LookupCommands.specs(this, lookups, inspector)) {
            setup.subcommand(spec);
        }
        for (var spec : RollbackCommands.specs(this, rollbacks)) {
            setup.subcommand(spec);
        }
        // Global rollbacks and chat lookups default to ops only.
        setup.permission("xrewind.rollback.global", PermissionDefault.OP);
        setup.permission("xrewind.lookup.chat", PermissionDefault.OP);
        setup.subcommand(StatusCommand.spec(this));
    }

    // Registers a logging module only when its config flag is on.
    private static void module(Setup setup, boolean enabled, String name,
            Supplier<co.callavan.xrewind.core.Module> factory) {
        // With the flag off the module is never registered, so that kind of action is not logged;
        // its name gets the "log." prefix only when registered.
        if (enabled) {
            setup.module("log." + name, factory);
        }
    }

    @Override
    protected void shutdown() {
        // Each field is null if setup never reached it, so every step is guarded.
        if (inspector != null) {
            inspector.clear();
        }
        // Rollbacks stop before the writer, which is stopped last.
        if (rollbacks != null) {
            rollbacks.shutdown();
        }
        // Give the writer up to ten seconds to drain.
        if (writer != null) {
            // Past the ten-second limit this call returns without waiting any longer.
            writer.stop(10, TimeUnit.SECONDS);
        }
    }

    // One database service for the whole plugin lifetime - configuration changes reach it via its
    // sync during each plugin rebuild.
    public Storage storage() {
        // Created on first call; later calls return the same instance even after config changes.
        if (storage == null) {
            storage = new Storage(tasks(), getLogger(), getDataFolder().toPath());
        }
        return storage;
    }

    // The write queue the listeners enqueue to; drained by the writer behind it.
    public LogQueue queue() {
        // Called only for its side effect of creating the queue on first use.
        writer(); // built together
        return queue;
    }

    public Rollbacks rollbacks() {
        // Null until the first setup has run; Api checks for this and fails its futures instead.
        return rollbacks;
    }

    // The one writer for the plugin lifetime, built together with its queue.
    public Writer writer() {
        if (writer == null) {
            queue = new LogQueue(getLogger());
            // The database is fetched through a supplier on each use, so the writer follows
            // whatever database storage holds after a sync.
            writer = new Writer(queue, () -> storage().database(), getLogger());
        }
        return writer;
    }
}
