/*
 * Looks up classes through the ClassIndex compile-time index and builds objects from it: listing
 * annotated types or subclasses, creating the single implementation of a type, and reading a
 * package annotation's value.
 */
package org.mirerex.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.atteo.classindex.ClassIndex;
import org.atteo.classindex.IndexAnnotated;
import org.atteo.classindex.IndexSubclasses;

public class ReflectionsHelper {

  private ReflectionsHelper() {
  }

  public static Iterable<Class<?>> getTypesAnnotatedWith(Class<? extends Annotation> annotation) {
    // Only annotations themselves marked IndexAnnotated are indexed, so others are rejected up
    // front.
    if (annotation.getAnnotation(IndexAnnotated.class) == null) {
      throw new IllegalArgumentException();
    }
    // Uses this class's loader, so only classes visible to it are found.
    return ClassIndex.getAnnotated(annotation, ReflectionsHelper.class.getClassLoader());
  }

  public static <T> Iterable<Class<? extends T>> getSubTypesOf(final Class<T> type) {
    // Same rule for subclasses: the base type must carry IndexSubclasses to be indexed.
    if (type.getAnnotation(IndexSubclasses.class) == null) {
      throw new IllegalArgumentException();
    }
    return ClassIndex.getSubclasses(type, ReflectionsHelper.class.getClassLoader());
  }

  /**
   * Requires exactly one indexed subclass with an accessible no-argument constructor; zero or
   * several throw IllegalArgumentException.
   */
  public static <T> T newInstance(Class<T> type) {
    Iterable<Class<? extends T>> subTypes = getSubTypesOf(type);
    Iterator<Class<? extends T>> it = subTypes.iterator();
    if (!it.hasNext()) {
      throw new IllegalArgumentException("No implementations found for " + type);
    }
    Class<? extends T> subType = it.next();
    if (it.hasNext()) {
      throw new IllegalArgumentException("Multiple implementations found for " + type);
    }
    try {
      return subType.newInstance();
    } catch (InstantiationException | IllegalAccessException e) {
      throw new IllegalArgumentException("Unable to instantiate implementation for " + type, e);
    }
  }

  public static <A extends Annotation> String getPackageAnnotationValue(Class<?> classInPackage, Class<A> annotationClass) {
    A annotation = classInPackage.getPackage().getAnnotation(annotationClass);
    if (annotation == null) {
      return null;
    }
    try {
      // Reads the annotation's value() reflectively and returns it as a string; a package without
      // the annotation gives null.
      return annotation.annotationType().getDeclaredMethod("value").invoke(annotation).toString();
    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
      throw new UnexpectedException(e);
    }
  }
}
