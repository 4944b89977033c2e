/*
 * Throwable subclass that bypasses Exception, so catch (Exception) blocks never intercept it.
 */
package org.mirerex;

public class SuspendExecution extends Throwable {
}
