package co.callavan.xrewind.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies a set of wanted modules: switches off whatever is no longer wanted, turns on what was
 * just added, and leaves the rest untouched.
 */
final class ModuleSet {

    private final Logger logger;
    /** name -> the instance that is turned on */
    private final Map<String, Module> active = new LinkedHashMap<>();

    ModuleSet(Logger logger) {
        this.logger = logger;
    }

    /**
     * Turns off unwanted modules before turning on new ones. A name that is already active is left
     * alone, and its factory isn't called again.
     */
    void sync(Map<String, Supplier<Module>> modules) {
        // Iterates over a copy, because active.remove changes the map during the loop.
        for (var name : List.copyOf(active.keySet())) {
            if (!modules.containsKey(name)) disable(name, active.remove(name));
        }
        modules.forEach((name, factory) -> {
            // If a factory is replaced under an active name, nothing changes until that name
            // leaves the wanted set and comes back.
            if (active.containsKey(name)) return;
            Module module = null;
            try {
                // The module goes into the map only once enable() succeeds; a failed one is shut down.
                module = factory.get();
                module.enable();
                active.put(name, module);
            } catch (RuntimeException | LinkageError error) {
                logger.log(Level.SEVERE, "Couldn't turn on " + name + "; it stays off", error);
                if (module != null) disable(name, module);
            }
        });
    }

    /**
     * Turns off every active module, in the order they were turned on.
     */
    void clear() { sync(Map.of()); }

    int size() { return active.size(); }

    private void disable(String name, Module module) {
        try {
            module.disable();
        } catch (RuntimeException | LinkageError error) {
            logger.log(Level.SEVERE, "Couldn't turn off " + name + " cleanly", error);
        }
    }
}
