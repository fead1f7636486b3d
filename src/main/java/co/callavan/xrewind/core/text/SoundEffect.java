package co.callavan.xrewind.core.text;

import co.callavan.xrewind.core.config.Codec;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.Locale;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

/**
 * A sound from the settings: a sound name, then optionally a volume and a pitch.
 *
 * <p>A blank value is {@link #NONE}, for which {@link #play} does nothing.
 */
public final class SoundEffect {
    /** Silence. */
    public static final SoundEffect NONE = new SoundEffect("", null);

    /** Reads and writes the effect as its text. */
    public static final Codec<SoundEffect> CODEC = new Codec<>() {
        @Override
        public SoundEffect decode(Object value) {
            // toString lets a number or any other scalar from the config be read as text.
            return SoundEffect.parse(value.toString());
        }

        @Override
        public Object encode(SoundEffect value) {
            // The text is written back as it was given, so decoding then encoding gives the same
            // setting.
            return value.text;
        }
    };

    private final String text;
    /** The sound to play, or null for {@link #NONE}. */
    private final Sound sound;

    private SoundEffect(String text, Sound sound) {
        this.text = text;
        this.sound = sound;
    }

    /**
     * The effect written in {@code text}, e.g. {@code block.ender_chest.open}.
     *
     * @throws IllegalArgumentException if {@code text} isn't a sound name, optionally followed by a
     *                                  volume and a pitch
     */
    public static SoundEffect parse(String text) {
        // A blank value splits to a single empty part, which gives NONE. Lowercasing matters
        // because keys only accept lowercase.
        String[] parts = text.trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (parts[0].isEmpty()) {
            return NONE;
        }
        if (parts.length > 3) {
            throw new IllegalArgumentException("should be a sound name, then optionally a volume and a pitch");
        }

        Key name;
        try {
            // A name with no namespace, such as block.ender_chest.open, gets minecraft as its
            // namespace.
            name = Key.key(parts[0]);
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException("isn't a sound name, such as block.ender_chest.open");
        }

        // Volume and pitch both default to 1.
        float volume = parts.length > 1 ? number(parts[1], 0, 10, "a volume from 0 to 10") : 1;
        float pitch = parts.length > 2 ? number(parts[2], 0.5f, 2, "a pitch from 0.5 to 2") : 1;
        // Sounds play from BLOCK unless play is given another source. The text is trimmed but
        // keeps its case, so "Block.X" and "block.x" play the same sound yet aren't equal.
        return new SoundEffect(text.trim(), Sound.sound(name, Sound.Source.BLOCK, volume, pitch));
    }

    private static float number(String text, float min, float max, String expected) {
        try {
            // NaN fails both comparisons, so it is refused like an out-of-range number.
            float value = Float.parseFloat(text);
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException ignored) {
            // reported below, as for a number out of range
        }
        throw new IllegalArgumentException("should have " + expected + " after the name");
    }

    /**
     * Whether the sound is in the registry. True for {@link #NONE}, and when the registry can't be
     * checked.
     */
    public boolean isKnown() {
        if (sound == null) {
            return true;
        }
        try {
            // The registry returns null for a sound name it doesn't have.
            return RegistryAccess.registryAccess()
                    .getRegistry(RegistryKey.SOUND_EVENT).get(sound.name()) != null;
        } catch (RuntimeException | LinkageError e) {
            // the registry isn't available to check
            return true;
        }
    }

    /** Whether this is silence. */
    public boolean isNone() {
        return sound == null;
    }

    /** Plays to {@code audience}, unless this is silence. */
    public void play(Audience audience) {
        if (sound != null) {
            audience.playSound(sound, Sound.Emitter.self());
        }
    }

    /** Plays to {@code audience} with the given source, unless this is silence. */
    public void play(Audience audience, Sound.Source source) {
        if (sound != null) {
            // This builds a new sound with the other source; the stored sound is unchanged.
            // Emitter.self plays it at the listener.
            audience.playSound(Sound.sound(sound).source(source).build(), Sound.Emitter.self());
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SoundEffect that && text.equals(that.text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
