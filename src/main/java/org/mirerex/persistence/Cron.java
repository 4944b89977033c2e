package org.mirerex.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.mirerex.Flow;

/**
 * Marks a field with the flow class that is registered for periodic execution.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Cron {
    Class<? extends Flow<?>> value();
}
