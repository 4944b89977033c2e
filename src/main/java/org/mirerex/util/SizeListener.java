/*
 * Receives the signed change in a queue's element count, positive on put.
 */
package org.mirerex.util;

public interface SizeListener {
  void onSizeChanged(int delta);
}
