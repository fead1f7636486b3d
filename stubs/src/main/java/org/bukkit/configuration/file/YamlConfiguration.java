// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A YAML file as nested maps, read by dotted paths ("a.b.c"), with defaults for unset paths. */
public class YamlConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /** The file's contents; empty when it is missing or not valid YAML (then logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // A document whose top level is not a map, such as a lone scalar, gives an empty
            // configuration here with nothing logged; Bukkit rejects it as invalid and logs it as
            // SEVERE.
            if (new Yaml().load(reader) instanceof Map<?, ?> map) {
                copy(map, config.values);
            }
        } catch (NoSuchFileException ignored) {
            // a missing file is an empty configuration
        } catch (IOException | RuntimeException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    private static void copy(Map<?, ?> from, Map<String, Object> to) {
        from.forEach((key, value) -> {
            if (value instanceof Map<?, ?> map) {
                Map<String, Object> child = new LinkedHashMap<>();
                copy(map, child);
                to.put(String.valueOf(key), child);
            } else {
                to.put(String.valueOf(key), value);
            }
        });
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    /** Whether the path has a value of its own, not only a default. */
    public boolean isSet(String path) {
        // Bukkit's isSet also counts defaults when copyDefaults is on; this stub only ever looks
        // at set values.
        return find(values, path) != null;
    }

    /**
     * A nested map comes back as a LinkedHashMap here, where Bukkit returns a
     * ConfigurationSection.
     */
    public Object get(String path) {
        Object value = find(values, path);
        return value != null ? value : find(defaults, path);
    }

    public void addDefault(String path, Object value) {
        put(defaults, path, value);
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null && !(value instanceof Map) ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    /** Writes the values (and, with copyDefaults, the unset defaults) under the header. */
    public void save(File file) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        if (options.copyDefaults()) {
            merge(defaults, out);
        }
        merge(values, out);
        StringBuilder text = new StringBuilder();
        if (options.header() != null && !options.header().isEmpty()) {
            for (String line : options.header().split("\n", -1)) {
                text.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            text.append('\n');
        }
        if (!out.isEmpty()) {
            DumperOptions dump = new DumperOptions();
            dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
            text.append(new Yaml(dump).dump(out));
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> from, Map<String, Object> to) {
        from.forEach((key, value) -> {
            if (value instanceof Map<?, ?> map && to.get(key) instanceof Map<?, ?> existing) {
                merge((Map<String, Object>) map, (Map<String, Object>) existing);
            } else if (value instanceof Map<?, ?> map) {
                Map<String, Object> child = new LinkedHashMap<>();
                merge((Map<String, Object>) map, child);
                to.put(key, child);
            } else {
                to.put(key, value);
            }
        });
    }

    private static Object find(Map<String, Object> root, String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> root, String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = node.get(keys[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                node.put(keys[i], child);
            }
            node = (Map<String, Object>) child;
        }
        node.put(keys[keys.length - 1], value);
    }
}
