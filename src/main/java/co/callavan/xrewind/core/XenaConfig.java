/*
 * Lists the settings the plugin base reads from any plugin's config record.
 */
package co.callavan.xrewind.core;

import co.callavan.xrewind.core.text.Theme;

/**
 * What the framework itself reads from a plugin's config record.
 */
public interface XenaConfig {
    Theme theme();

    ErrorMessages errorMessages();

    UpdateCheckerSettings updateChecker();
}
