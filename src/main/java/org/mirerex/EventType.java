/*
 * Runtime-retained annotation for types, documented as Event subclasses, giving an id, title and
 * optional summary; @IndexAnnotated lists them in a class index.
 */
package org.mirerex;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/**
 * Applies to subclasses of Event
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@IndexAnnotated
public @interface EventType {
	int id();
	String title();
	String summary() default "";
}
