/*
 * Maps a record type onto a YAML file by reflection. load parses the file into plain maps and
 * hands them to Decoding, which matches each component to its kebab-case key and falls back, key
 * by key, to the same component of the defaults record. When there is no file or it holds nothing,
 * write renders the defaults with the header, the layout version and each Comment, and those
 * defaults are returned. Nested records become indented sections both ways, and both paths derive
 * keys through kebab.
 */
package co.callavan.xrewind.core.config;

import co.callavan.xrewind.core.text.Message;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A config file described by a record: each component is a key (in kebab-case), each nested
 * record a section, each {@link Comment} the lines above its key. Reading never fails: a value
 * that can't be used is replaced by its default, with a warning naming the key.
 *
 * <p>Types: boolean, int, String, enums (written in lower case),
 * {@code List<String>}, {@link Message} (its template), nested records, and any type with a
 * {@code public static final Codec<...> CODEC}.
 */
public final class ConfigSpec<T extends Record> {

    /** The key the layout's version is written under, after the header. */
    private static final String VERSION_KEY = "config-version";

    /**
     * Its components give the keys on both paths, and its canonical constructor builds what load
     * returns.
     */
    private final Class<T> type;
    /**
     * Written for a fresh file and used as the per-key fallback; its nested records are the
     * fallbacks of their sections.
     */
    private final T defaults;
    private final List<String> header;
    private final int version;

    private ConfigSpec(Class<T> type, T defaults, List<String> header, int version) {
        this.type = type;
        this.defaults = defaults;
        this.header = header;
        this.version = version;
    }

    public static <T extends Record> Builder<T> builder(Class<T> type, T defaults) {
        return new Builder<>(type, defaults);
    }

    public static final class Builder<T extends Record> {
        private final Class<T> type;
        private final T defaults;
        private List<String> header = List.of();
        private int version = 1;

        private Builder(Class<T> type, T defaults) {
            this.type = type;
            this.defaults = defaults;
        }

        /** The comment at the top of the file, a line each. */
        public Builder<T> header(String... lines) {
            this.header = List.of(lines);
            return this;
        }

        public Builder<T> version(int version) {
            this.version = version;
            return this;
        }

        public ConfigSpec<T> build() {
            return new ConfigSpec<>(type, defaults, header, version);
        }
    }

    /**
     * Reads {@code file}. A missing or empty file is written with the defaults, which are
     * returned. Problems are logged as warnings; this never throws.
     */
    public T load(Path file, Logger logger) {
        String name = file.getFileName().toString();
        try {
            // Stays null when there is no file; snakeyaml also gives null for an empty file or one
            // holding only comments, and all three cases lead to writing the defaults.
            Object root = null;
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    root = yaml().load(reader);
                }
            }
            if (root == null) {
                // write only warns on failure, so the defaults are returned either way.
                write(file, logger);
                return defaults;
            }
            if (!(root instanceof Map<?, ?> map)) {
                logger.warning(name + " should hold keys with values, not " + describe(root)
                        + "; every setting is at its default.");
                return defaults;
            }
            // The empty path keeps top-level keys free of a leading dot in warnings, as in
            // update-checker.url.
            return type.cast(new Decoding(name, logger).record(type, map, defaults, ""));
        } catch (IOException | YAMLException e) {
            // The file is left as it is, so a typo costs the user nothing but this start.
            logger.warning(name + " couldn't be read, so every setting is at its default: " + e.getMessage());
            return defaults;
        } catch (RuntimeException | ReflectiveOperationException e) {
            // A record this class can't handle is the plugin's own mistake, so it gets a trace.
            logger.log(Level.SEVERE, name + " couldn't be read, so every setting is at its default", e);
            return defaults;
        }
    }

    private void write(Path file, Logger logger) {
        try {
            StringBuilder out = new StringBuilder();
            for (String line : header) {
                comment(out, "", line);
            }
            if (!header.isEmpty()) {
                out.append('\n');
            }
            out.append("# Which layout this file has. Leave it as it is.\n");
            out.append(VERSION_KEY).append(": ").append(version).append('\n');
            writeRecord(out, defaults, "");
            // The parent is made absolute first, because a bare file name has none.
            Files.createDirectories(file.toAbsolutePath().getParent());
            // Creates or overwrites the file; load calls write only when it found no file or
            // nothing in it.
            Files.writeString(file, out);
        } catch (IOException | ReflectiveOperationException e) {
            logger.warning("Couldn't write " + file + " with the defaults: " + e.getMessage());
        }
    }

    private static void writeRecord(StringBuilder out, Record value, String indent) throws ReflectiveOperationException {
        for (RecordComponent component : value.getClass().getRecordComponents()) {
            // A blank line sets each top-level section apart.
            if (indent.isEmpty()) {
                out.append('\n');
            }
            Comment comment = component.getAnnotation(Comment.class);
            if (comment != null) {
                for (String line : comment.value()) {
                    comment(out, indent, line);
                }
            }
            String key = kebab(component.getName());
            Object item = accessor(component).invoke(value);
            if (item instanceof Record nested) {
                // A nested record writes only its key line and recurses two spaces deeper, the
                // same step the dumper's indent of 2 uses.
                out.append(indent).append(key).append(":\n");
                writeRecord(out, nested, indent + "  ");
            } else {
                // snakeyaml writes the key and value, so quoting and escaping are its business.
                for (String line : dumper().dump(Map.of(key, encode(item))).split("\n")) {
                    // Each dumped line, a key with its value or a - item under a list key, gets
                    // the section's indent.
                    out.append(indent).append(line).append('\n');
                }
            }
        }
    }

    private static void comment(StringBuilder out, String indent, String text) {
        // A line may hold several, as a text block can.
        for (String line : text.split("\n", -1)) {
            // An empty piece becomes a bare #, and the -1 limit keeps trailing pieces, so a\n\nb
            // writes # a, #, # b and a\n ends in a bare #.
            out.append(indent).append(line.isEmpty() ? "#" : "# " + line).append('\n');
        }
    }

    private static Object encode(Object value) throws ReflectiveOperationException {
        if (value instanceof Enum<?> constant) {
            // Lower case matches constant(), which ignores case when reading, so the written value
            // reads back as the same constant.
            return constant.name().toLowerCase(Locale.ROOT);
        }
        if (value instanceof Message message) {
            return message.template();
        }
        Codec<Object> codec = codec(value.getClass());
        // Without a codec the value goes to snakeyaml as it is, which serves booleans, ints,
        // strings and string lists.
        return codec == null ? value : codec.encode(value);
    }

    /** The type's {@code public static final Codec CODEC}, or null when it has none. */
    @SuppressWarnings("unchecked")
    private static Codec<Object> codec(Class<?> type) throws IllegalAccessException {
        Field field;
        try {
            // getField sees only public fields, inherited ones included, so a CODEC that isn't
            // public counts as none.
            field = type.getField("CODEC");
        } catch (NoSuchFieldException none) {
            return null;
        }
        // A field named CODEC that is an instance field, or isn't a Codec, is treated as no codec.
        if (!Modifier.isStatic(field.getModifiers()) || !Codec.class.isAssignableFrom(field.getType())) {
            return null;
        }
        return (Codec<Object>) field.get(null);
    }

    /** {@code tablePrefix} becomes {@code table-prefix}; a run of capitals stays one word. */
    static String kebab(String name) {
        // Example: tablePrefix gives table-prefix, and useSSLMode gives use-sslmode, since a
        // capital after a capital adds no dash; a leading capital adds none either.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c) && i > 0 && !Character.isUpperCase(name.charAt(i - 1))) {
                out.append('-');
            }
            out.append(Character.toLowerCase(c));
        }
        return out.toString();
    }

    private static Method accessor(RecordComponent component) {
        var accessor = component.getAccessor();
        // A record nested in a non-public class is still readable.
        accessor.setAccessible(true);
        return accessor;
    }

    /**
     * A fresh parser per load, as a snakeyaml Yaml instance isn't meant to be shared between
     * threads.
     */
    private static Yaml yaml() {
        // SafeConstructor builds only plain maps, lists and scalars, never arbitrary classes.
        return new Yaml(new SafeConstructor(new LoaderOptions()));
    }

    private static Yaml dumper() {
        // BLOCK puts list items on their own - lines instead of [a, b], and indicator indent 2
        // with indentWithIndicator places them two spaces under their key, the step writeRecord
        // uses for sections.
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setIndicatorIndent(2);
        options.setIndentWithIndicator(true);
        // Long messages stay on one line rather than being folded.
        options.setSplitLines(false);
        return new Yaml(options);
    }

    /** A value as a warning shows it. */
    private static String describe(Object value) {
        // These fill warnings such as should be true or false, not "maybe", where a string is
        // quoted and a number is not.
        if (value == null) {
            return "nothing";
        }
        if (value instanceof Map<?, ?>) {
            return "a section";
        }
        if (value instanceof List<?>) {
            return "a list";
        }
        return value instanceof String ? "\"" + value + "\"" : value.toString();
    }

    /** One read of the file, which warns under the file's name. */
    private record Decoding(String file, Logger logger) {

        /**
         * Builds one section: each component's kebab key is looked up in this map, a missing or
         * refused value is warned and replaced by the default's, and the values go to the
         * canonical constructor in component order. Keys the record lacks are passed over without
         * a word.
         */
        Record record(Class<?> type, Map<?, ?> map, Record defaults, String path) throws ReflectiveOperationException {
            RecordComponent[] components = type.getRecordComponents();
            Object[] values = new Object[components.length];
            Class<?>[] types = new Class<?>[components.length];
            for (int i = 0; i < components.length; i++) {
                RecordComponent component = components[i];
                types[i] = component.getType();
                String key = kebab(component.getName());
                String dotted = path.isEmpty() ? key : path + "." + key;
                // From the defaults record; for a section it is the nested defaults record passed
                // down.
                Object fallback = accessor(component).invoke(defaults);
                // containsKey, not get, so a key written with no value reaches value() as null,
                // which a list reads as empty and text reads as blank.
                if (!map.containsKey(key)) {
                    warn(dotted, "is missing");
                    values[i] = fallback;
                    continue;
                }
                try {
                    values[i] = value(component, map.get(key), fallback, dotted);
                } catch (IllegalArgumentException refused) {
                    warn(dotted, refused.getMessage());
                    values[i] = fallback;
                }
            }
            Constructor<?> constructor = type.getDeclaredConstructor(types);
            constructor.setAccessible(true);
            return (Record) constructor.newInstance(values);
        }

        private Object value(RecordComponent component, Object value, Object fallback, String dotted)
                throws ReflectiveOperationException {
            Class<?> type = component.getType();
            // Recursing with the dotted path warns about a section's bad keys one by one; only a
            // value that isn't a map drops the whole section to its default.
            if (type.isRecord()) {
                if (!(value instanceof Map<?, ?> map)) {
                    throw new IllegalArgumentException("should be a section of settings, not " + describe(value));
                }
                return record(type, map, (Record) fallback, dotted);
            }
            if (type == boolean.class) {
                // Only a YAML boolean counts; "true" in quotes is a string and is refused.
                if (value instanceof Boolean flag) {
                    return flag;
                }
                throw new IllegalArgumentException("should be true or false, not " + describe(value));
            }
            Range range = component.getAnnotation(Range.class);
            if (type == int.class) {
                long number = whole(value, range);
                // Catches Longs an int can't hold when no Range stopped them first, as 3000000000
                // would be.
                if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException("is too big: " + value);
                }
                return (int) number;
            }
            if (type == String.class) {
                return text(value);
            }
            if (type == Message.class) {
                // A blank message is allowed: it is how a message is turned off.
                return Message.of(text(value));
            }
            if (type.isEnum()) {
                return constant(type, value);
            }
            if (type == List.class) {
                // An empty key is an empty list, as `excluded-worlds:` with nothing after it reads.
                if (value == null) {
                    return List.of();
                }
                if (!(value instanceof List<?> list)) {
                    throw new IllegalArgumentException("should be a list, not " + describe(value));
                }
                List<String> strings = new ArrayList<>();
                for (Object item : list) {
                    strings.add(text(item));
                }
                // Each item goes through text(), so an item that is a list or section refuses the
                // whole list, which then falls back to its default.
                return List.copyOf(strings);
            }
            Codec<Object> codec = codec(type);
            if (codec == null) {
                // IllegalStateException escapes the per-key catch in record(), since the record
                // type itself can't be read, whatever the file says.
                throw new IllegalStateException("A config can't hold a " + type.getName() + " (" + dotted + ")");
            }
            if (value == null) {
                throw new IllegalArgumentException("has no value");
            }
            // A codec's IllegalArgumentException is warned under this key, with its message read
            // after the dotted key.
            return codec.decode(value);
        }

        private static long whole(Object value, Range range) {
            // snakeyaml gives Integer, Long or BigInteger for whole numbers; a BigInteger is too big
            // for any range here.
            if (!(value instanceof Integer || value instanceof Long)) {
                throw new IllegalArgumentException("should be a whole number, not " + describe(value));
            }
            // Example: with a Range of 1 to 64, 100 gives should be from 1 to 64, not 100; 2.5
            // arrives as a Double and is refused above.
            long number = ((Number) value).longValue();
            if (range != null && (number < range.min() || number > range.max())) {
                throw outside(range, value);
            }
            return number;
        }

        private static IllegalArgumentException outside(Range range, Object value) {
            return new IllegalArgumentException("should be from " + range.min() + " to " + range.max() + ", not " + value);
        }

        /** A scalar as text; a number or true/false count, as a password may be digits. */
        private static String text(Object value) {
            if (value == null) {
                return "";
            }
            if (value instanceof Map<?, ?> || value instanceof List<?>) {
                throw new IllegalArgumentException("should be text, not " + describe(value));
            }
            return value.toString();
        }

        private static Object constant(Class<?> type, Object value) {
            // A value that isn't a string, such as a number, skips the search and is refused with
            // the list of choices.
            if (value instanceof String name) {
                // "sqlite" and "SQLite" both find their constant.
                String wanted = name.strip();
                for (Object constant : type.getEnumConstants()) {
                    if (((Enum<?>) constant).name().equalsIgnoreCase(wanted)) {
                        return constant;
                    }
                }
            }
            // Example: for constants SQLITE and MYSQL, the warning reads should be one of sqlite,
            // mysql, not 5.
            List<String> names = Arrays.stream(type.getEnumConstants())
                    .map(constant -> ((Enum<?>) constant).name().toLowerCase(Locale.ROOT)).toList();
            throw new IllegalArgumentException("should be one of " + String.join(", ", names) + ", not " + describe(value));
        }

        private void warn(String dotted, String reason) {
            // Example: with no url key under update-checker, the log reads config.yml:
            // update-checker.url is missing; using the default.
            logger.warning(file + ": " + dotted + " " + reason + "; using the default.");
        }
    }
}
