/*
 * Holds the switch and address of the startup version check, with the comment lines written above
 * each key when a config file is made.
 */
package co.callavan.xrewind.core;

import co.callavan.xrewind.core.config.Comment;

/**
 * Whether to look for a new version when the plugin starts, and where.
 */
public record UpdateCheckerSettings(
        @Comment("Look for a new version once when the server starts, and say so in the console.")
        boolean enabled,
        @Comment({"The address whose page is the newest version's number as plain text, such as 1.2.0.",
                "Nothing but that number is read from it."})
        String url) {

    // The fallback for this section, with the check turned on.
    public static final UpdateCheckerSettings DEFAULTS =
            new UpdateCheckerSettings(true, "https://docs.example/xrewind/latest-version.txt");
}
