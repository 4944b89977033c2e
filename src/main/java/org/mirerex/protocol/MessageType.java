/*
 * Declares a runtime-readable annotation that tags a class with a message id and title, plus
 * optional summary, type and charset.
 */
package org.mirerex.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

@Target(ElementType.TYPE)
@IndexAnnotated
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageType {
    int id();

    String title();

    String summary() default "";

    String type() default "http";

    String charset() default "utf-8";
}
