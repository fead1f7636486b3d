/*
 * Marks a number setting's record component with inclusive bounds that are read at runtime; any
 * bound left out stays at the widest long value.
 */
package co.callavan.xrewind.core.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The lowest and highest value a number setting takes, both included. A value outside them is
 * refused and the default used.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.RECORD_COMPONENT)
public @interface Range {
    long min() default Long.MIN_VALUE;

    long max() default Long.MAX_VALUE;
}
