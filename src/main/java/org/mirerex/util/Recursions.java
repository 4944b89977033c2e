/*
 * Walks a forest depth first, handing each node to the consumer before its children.
 */
package org.mirerex.util;

import java.util.function.Consumer;
import java.util.function.Function;

public class Recursions {


  private Recursions() {
  }

  public static <T> void forEach(Iterable<T> roots, Function<T, Iterable<T>> childrenFn, Consumer<T> consumer) {
    roots.forEach(new RecursiveConsumer<>(consumer, childrenFn));
  }


  private static class RecursiveConsumer<T> implements Consumer<T> {
    private Consumer<T> consumer;
    private Function<T, Iterable<T>> childrenFn;

    public RecursiveConsumer(Consumer<T> consumer, Function<T, Iterable<T>> childrenFn) {
      this.consumer = consumer;
      this.childrenFn = childrenFn;
    }

    @Override
    public void accept(T t) {
      // A null children result marks a leaf; this same instance recurses at every level, so stack
      // depth equals tree depth and the graph must have no cycles.
      consumer.accept(t);
      Iterable<T> children = childrenFn.apply(t);
      if (children != null) {
        children.forEach(this);
      }
    }


  }
}
