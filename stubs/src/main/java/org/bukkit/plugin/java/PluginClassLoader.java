// Stand-in for Paper's server, written from this project's callers.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * One plug-in's class loader: its own jar or folder first, then the other plug-ins' loaders, then
 * the server. RegionizedServer stays hidden unless the server is a Folia stand-in, so a plug-in's
 * Class.forName check gives the same answer as on Paper or Folia.
 */
public final class PluginClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    private static final String REGIONIZED = "io.papermc.paper.threadedregions.RegionizedServer";

    private final boolean folia;
    private final List<PluginClassLoader> others;
    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private JavaPlugin plugin;

    public PluginClassLoader(URL path, ClassLoader parent, boolean folia, List<PluginClassLoader> others,
            Server server, PluginDescriptionFile description, File dataFolder, Logger logger) {
        super(new URL[] {path}, parent);
        this.folia = folia;
        this.others = others;
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    /** Instantiates the plug-in's main class, which must extend JavaPlugin. */
    public JavaPlugin create() throws ReflectiveOperationException {
        Class<?> main = Class.forName(description.getMain(), true, this);
        if (!JavaPlugin.class.isAssignableFrom(main)) {
            throw new ClassCastException("main class " + main.getName() + " does not extend JavaPlugin");
        }
        return (JavaPlugin) main.getDeclaredConstructor().newInstance();
    }

    /** Called by JavaPlugin's constructor. */
    void initialize(JavaPlugin javaPlugin) {
        if (plugin != null) {
            throw new IllegalStateException("plug-in already initialized");
        }
        plugin = javaPlugin;
        javaPlugin.init(server, description, dataFolder, logger);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!folia && name.equals(REGIONIZED)) {
            throw new ClassNotFoundException(name);
        }
        // The loader's own path is searched before the parent; Bukkit's loader uses
        // URLClassLoader's parent-first lookup, so it takes server classes first and only then
        // tries other plug-ins.
        Class<?> found = own(name);
        if (found == null) {
            // Only the others' own paths, so two loaders never ask each other in a loop.
            for (PluginClassLoader other : others) {
                if (other != this && (found = other.own(name)) != null) {
                    break;
                }
            }
        }
        if (found == null) {
            found = getParent().loadClass(name);
        }
        if (resolve) {
            resolveClass(found);
        }
        return found;
    }

    /** A class from this plug-in's own path, or null. */
    Class<?> own(String name) {
        if (name.startsWith("java.")) {
            return null;
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            try {
                return findClass(name);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }

    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }
}
