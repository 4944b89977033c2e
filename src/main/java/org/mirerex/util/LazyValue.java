/*
 * Computes a value once, on the first get, by calling the supplied initializer, and caches either
 * its result or the throwable it raised; later calls return that value or rethrow that same
 * throwable without running the initializer again.
 */
package org.mirerex.util;

import java.util.concurrent.locks.ReentrantLock;

public class LazyValue<T, E extends Throwable> {
  private Initializer<T, E> initializer;
  private volatile Value value;
  private ReentrantLock lock = new ReentrantLock();

  public LazyValue(Initializer<T, E> initializer) {
    this.initializer = initializer;
  }

  public T get() throws E {
    Value localValue = this.value;
    if (localValue == null) {
      lock.lock();
      try {
        localValue = this.value;
        if (localValue == null) {
          // The initializer runs inside the Value constructor while the lock is held, so
          // concurrent first callers wait rather than running it twice.
          this.value = localValue = new Value();
        }
      } finally {
        lock.unlock();
      }
    }
    return localValue.get();
  }

  public interface Initializer<T, E extends Throwable> {
    T initValue() throws E;
  }

  private class Value {
    private T value;
    private E exception;

    public Value() {
      try {
        this.value = initializer.initValue();
      } catch (Throwable e) {
        //noinspection unchecked
        this.exception = (E) e;
      }
    }

    private T get() throws E {
      if (this.exception != null) {
        throw this.exception;
      }
      return this.value;
    }
  }
}
