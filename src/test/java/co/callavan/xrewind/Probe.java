/*
 * A second plug-in that calls xRewind's public API when the console runs probe <what> [arg], and
 * logs whatever comes back; it also logs and can cancel xRewind's lookup and rollback events.
 * Every command goes through run, which builds one query: changes by user #probe over the last
 * hour, in every world. Commands pass state to each other through the fields, so their order
 * matters: plan must complete before apply, apply before apply undo, and pause before release. The
 * cancel flag decides what onRollback does to every later RollbackEvent.
 */
package co.callavan.xrewind;

import co.callavan.xrewind.api.Actor;
import co.callavan.xrewind.api.Plan;
import co.callavan.xrewind.api.Query;
import co.callavan.xrewind.api.WriterHold;
import co.callavan.xrewind.api.XRewindApi;
import co.callavan.xrewind.api.event.LookupEvent;
import co.callavan.xrewind.api.event.RollbackEvent;
import co.callavan.xrewind.api.event.RollbackFinishedEvent;

import java.time.Duration;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/** Another plug-in, loaded beside xRewind from target/test-classes: `probe <what>` uses the API and prints what came back. */
public final class Probe extends JavaPlugin implements Listener {

    /**
     * Filled in by the plan command's callback once planning completes, so an apply sent before
     * that point finds it null.
     */
    private Plan plan;
    /**
     * Replaced by every successful apply, so alternating apply undo calls flip between a change
     * and its reverse.
     */
    private Plan undo;
    private WriterHold hold;
    private boolean cancel;

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getCommandMap().register("probe", new Command("probe", "", "", List.of()) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                // When no second argument is given it becomes "", so plan asks for a rollback and
                // apply uses the stored plan.
                run(args[0], args.length > 1 ? args[1] : "");
                return true;
            }
        });
    }

    private void say(String line) {
        getLogger().info(line);
    }

    private Location at(int x) {
        return new Location(Bukkit.getWorld("world"), x, 64, 5);
    }

    private void run(String what, String arg) {
        XRewindApi api = XRewindApi.get();
        Actor actor = Actor.source("probe");
        Query query = Query.builder().users("#probe").time(Duration.ofHours(1)).global().build();
        switch (what) {
            case "log" -> {
                // Four changes logged under the probe actor at x 5 to 8 (y 64, z 5): a placement,
                // a removal, a change from dirt to oak planks, and 3 diamonds into a container.
                api.logPlacement(actor, at(5), Material.STONE.createBlockData());
                api.logRemoval(actor, at(6), Material.DIRT.createBlockData());
                api.logChange(actor, at(7), Material.DIRT.createBlockData(), Material.OAK_PLANKS.createBlockData());
                api.logContainerChange(actor, at(8), new ItemStack(Material.DIAMOND), 3);
            }
            case "lookup" -> api.lookup(query).thenAccept(entries -> entries.forEach(entry -> say("entry "
                    + entry.actor() + " " + entry.action() + " " + entry.x() + " " + entry.target() + " > " + entry.after())));
            // Only the argument "restore" plans a restore; any other argument plans a rollback.
            case "plan" -> (arg.equals("restore") ? api.planRestore(query) : api.planRollback(query)).thenAccept(p -> {
                plan = p;
                p.blocks().forEach(b -> say("plan " + p.kind() + " block " + b.x() + " " + b.target().getAsString()));
                p.items().forEach(i -> say("plan " + p.kind() + " item " + i.x() + " " + i.item().getType() + " " + i.amount()));
            });
            case "apply" -> {
                Plan applying = arg.equals("undo") ? undo : plan;
                api.apply(applying).whenComplete((result, failure) -> {
                    if (failure != null) {
                        say("apply failed: " + failure);
                        return;
                    }
                    undo = result.undo();
                    say("applied " + applying.kind() + " " + result.applied());
                });
                // The same plan is applied again straight after the first call, and the probe
                // expects an IllegalStateException, which it logs to show that a plan can't run
                // twice; any other exception propagates out of the command.
                try {
                    api.apply(applying);
                } catch (IllegalStateException e) {
                    say("second apply refused: " + e.getMessage());
                }
            }
            case "flush" -> api.flush().thenAccept(done -> say("flushed " + done));
            case "pause" -> api.pause().thenAccept(h -> {
                hold = h;
                say("paused, held " + h.isHeld());
            });
            case "release" -> {
                hold.release();
                say("released, held " + hold.isHeld());
            }
            // "on" turns cancelling on and any other argument turns it off.
            case "cancel" -> cancel = arg.equals("on");
            default -> say("no such probe: " + what);
        }
    }

    @EventHandler
    public void onLookup(LookupEvent event) {
        say("saw LookupEvent " + event.getQuery());
    }

    @EventHandler
    public void onRollback(RollbackEvent event) {
        say("saw RollbackEvent " + event.getPlan().kind() + (cancel ? ", cancelling" : ""));
        // The flag is written even when it is false, so with cancelling off this listener also
        // clears a cancel set earlier by another listener.
        event.setCancelled(cancel);
    }

    @EventHandler
    public void onFinished(RollbackFinishedEvent event) {
        say("saw RollbackFinishedEvent " + event.getPlan().kind() + " applied " + event.getResult().applied());
    }
}
