// Stand-in for Paper's API, written from this project's callers.
package org.bukkit.configuration.file;

public final class YamlConfigurationOptions {
    private String header;
    private boolean copyDefaults;

    YamlConfigurationOptions() {
    }

    public String header() {
        return header;
    }

    /** The comment written at the top of the file on save, one "# " line per line of text. */
    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** Whether save also writes the defaults that are not set. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }
}
