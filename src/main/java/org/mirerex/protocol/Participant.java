/*
 * Runtime-retained, class-indexed annotation that marks a type with a numeric id and title, plus
 * an optional color, type, error message and charset; type defaults to server and charset to
 * utf-8.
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
public @interface Participant {
    int id();

    String title();

    String color() default "";

    String type() default "server";

    String errorMessage() default "Ошибка протокола";

    String charset() default "utf-8";
}
