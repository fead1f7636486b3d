// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A plug-in's plugin.yml. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final boolean foliaSupported;
    private final List<String> depend;

    /** @throws IllegalArgumentException when name, version or main is missing */
    public PluginDescriptionFile(InputStream stream) {
        // Failures throw the unchecked IllegalArgumentException here; Bukkit's constructor throws
        // the checked InvalidDescriptionException instead.
        Object loaded = new Yaml().load(stream);
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        this.name = required(map, "name");
        this.version = required(map, "version");
        this.main = required(map, "main");
        if (!name.matches("[A-Za-z0-9 _.-]+")) {
            throw new IllegalArgumentException("name '" + name + "' contains invalid characters");
        }
        this.foliaSupported = Boolean.TRUE.equals(map.get("folia-supported"));
        this.depend = map.get("depend") instanceof List<?> names ? names.stream().map(Object::toString).toList() : List.of();
    }

    private static String required(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException(key + " is not defined");
        }
        return value.toString();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    /** The plug-ins named in plugin.yml's depend, which load before this one. */
    public List<String> getDepend() {
        return depend;
    }

    /** plugin.yml's folia-supported; Folia loads no plug-in without it. */
    public boolean isFoliaSupported() {
        return foliaSupported;
    }
}
