/*
 * Marks a config record component with the lines ConfigSpec writes as comments above its key when
 * it makes a fresh file.
 */
package co.callavan.xrewind.core.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The lines written as {@code #} comments above a setting's key in the config file.
 */
// Runtime retention, because ConfigSpec reads it by reflection when it writes the file.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.RECORD_COMPONENT)
public @interface Comment {
    String[] value();
}
