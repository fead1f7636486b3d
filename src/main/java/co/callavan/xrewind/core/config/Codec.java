package co.callavan.xrewind.core.config;

/**
 * How a setting of a type of its own is read from and written to the config. A type offers one as
 * {@code public static final Codec<T> CODEC}, which {@link ConfigSpec} finds by that name.
 */
public interface Codec<T> {
    /**
     * The value as the YAML parser gave it: a string, number, boolean, list or map.
     *
     * @throws IllegalArgumentException with a reason that reads after the key, such as
     *                                  "isn't a colour or style"
     */
    T decode(Object value);

    /** A value snakeyaml can write: a string, number, boolean or list. */
    Object encode(T value);
}
