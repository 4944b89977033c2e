package org.mirerex.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation should be used on fields of {@link Entity} which contain
 * sensitive data. Data in database will be stored encrypted with active LMK (local master key).
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Encrypted {

    /**
     * @return whether the field uses deterministic (searchable) encryption.
     */
    boolean searchable() default false;
}
