/*
 * Declares a runtime annotation that attaches a titled view to a class, with a default type of
 * text.
 */
package org.mirerex.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Repeatable(MessageViews.class)
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageView {
    String title();

    String type() default "text";

    String content();
}
