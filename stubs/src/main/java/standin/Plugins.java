// Stand-in for Paper's server, written from this project's callers.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;

/** Loads, enables and disables the plug-ins; registers listeners and calls events; holds the permissions. */
final class Plugins implements PluginManager {
    private final StandInServer server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    Plugins(StandInServer server) {
        this.server = server;
    }

    /** Loads each jar or folder (plugin.yml at its root) in order, each after those in its depend, and calls onLoad. */
    void load(Path... paths) {
        Map<Path, PluginDescriptionFile> pending = new LinkedHashMap<>();
        for (Path path : paths) {
            try {
                pending.put(path, describe(path));
            } catch (Exception e) {
                server.log().log(Level.SEVERE, "Could not load '" + path + "'", e);
            }
        }
        while (!pending.isEmpty()) {
            loadAfterDepends(pending.keySet().iterator().next(), pending);
        }
    }

    /** Loads the plug-ins path depends on that are still pending, then path. */
    private void loadAfterDepends(Path path, Map<Path, PluginDescriptionFile> pending) {
        PluginDescriptionFile description = pending.remove(path);
        // A depend that is not among the pending paths is skipped, and the plug-in loads anyway;
        // Bukkit refuses to load a plug-in whose depend is missing. softdepend and loadbefore play
        // no part in the order here.
        for (String name : description.getDepend()) {
            pending.entrySet().stream().filter(other -> other.getValue().getName().equals(name)).findFirst()
                    .ifPresent(other -> loadAfterDepends(other.getKey(), pending));
        }
        try {
            load(path, description);
        } catch (Exception | LinkageError e) {
            server.log().log(Level.SEVERE, "Could not load '" + path + "'", e);
        }
    }

    private void load(Path path, PluginDescriptionFile description) throws IOException, ReflectiveOperationException {
        if (server.folia() && !description.isFoliaSupported()) {
            server.log().severe("Could not load '" + path + "': " + description.getName()
                    + " is not marked as supporting Folia (folia-supported: true)");
            return;
        }
        Logger logger = server.logger(description.getName());
        PluginClassLoader loader = new PluginClassLoader(path.toUri().toURL(), StandInServer.class.getClassLoader(),
                server.folia(), loaders, server, description,
                server.folder().resolve("plugins").resolve(description.getName()).toFile(), logger);
        JavaPlugin plugin;
        try {
            plugin = loader.create();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            loader.close();
            throw e;
        }
        loaders.add(loader);
        plugins.add(plugin);
        logger.info("Loading " + description.getFullName());
        plugin.onLoad();
    }

    private static PluginDescriptionFile describe(Path path) throws IOException {
        if (Files.isDirectory(path)) {
            try (InputStream in = Files.newInputStream(path.resolve("plugin.yml"))) {
                return new PluginDescriptionFile(in);
            }
        }
        try (JarFile jar = new JarFile(path.toFile())) {
            var entry = jar.getJarEntry("plugin.yml");
            if (entry == null) {
                throw new IOException("the jar has no plugin.yml");
            }
            try (InputStream in = jar.getInputStream(entry)) {
                return new PluginDescriptionFile(in);
            }
        }
    }

    void enableAll() {
        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
            try {
                plugin.setEnabled(true);
            } catch (Throwable e) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                        + plugin.getDescription().getFullName(), e);
                disable(plugin);
            }
        }
    }

    /** Disables the plug-ins in the reverse of their load order. */
    void disableAll() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        java.util.Collections.reverse(reversed);
        reversed.forEach(this::disable);
    }

    private void disable(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
            try {
                plugin.setEnabled(false);
            } catch (Throwable e) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                        + plugin.getDescription().getFullName(), e);
            }
        }
        server.schedulers().cancel(plugin);
        HandlerList.unregisterAll(plugin);
        server.getServicesManager().unregisterAll(plugin);
    }

    void close() {
        for (PluginClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // nothing more to release
            }
        }
    }

    // ---- Events

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        // As the server does: the class's public methods (inherited too) and all it declares itself.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            // No check on the signature here: a handler with no parameter throws
            // ArrayIndexOutOfBoundsException and one taking a non-event throws ClassCastException,
            // which abort the whole registration; Bukkit logs such a method as invalid and
            // registers the others.
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            handlers(type).register(new RegisteredListener(listener, plugin, handler.priority(),
                    handler.ignoreCancelled(), event -> {
                        // A list shared with subclasses also carries events this method doesn't take.
                        if (type.isInstance(event)) {
                            invoke(method, listener, event);
                        }
                    }));
        }
    }

    /**
     * Exceptions are rethrown bare here; Bukkit's executor wraps them in EventException, so the
     * cause in the log from callEvent sits one level shallower than on a real server.
     */
    private static void invoke(Method method, Listener listener, Event event) {
        try {
            method.invoke(listener, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The HandlerList of the nearest class, from type up, that declares a static getHandlerList(). */
    private static HandlerList handlers(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(method.getModifiers())) {
                    method.setAccessible(true);
                    return (HandlerList) method.invoke(null);
                }
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalPluginAccessException("Unable to get the handler list of " + c.getName() + ": " + e);
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener registered : event.getHandlers().getRegisteredListeners()) {
            Plugin plugin = registered.getPlugin();
            if (!plugin.isEnabled()) {
                continue;
            }
            try {
                registered.callEvent(event);
            } catch (Throwable e) {
                plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + plugin.getDescription().getFullName(), e);
            }
        }
    }

    // ---- Permissions

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Only stored by name in this stub; Bukkit's manager also works out the permission's defaults
     * for operators and others when it is added.
     */
    @Override
    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission) != null) {
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined!");
        }
    }

    @Override
    public void removePermission(String name) {
        permissions.remove(name.toLowerCase(Locale.ROOT));
    }
}
