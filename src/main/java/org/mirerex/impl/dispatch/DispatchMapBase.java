/*
 * Abstract base; each concrete subclass must implement bind, which receives a DispatchMapInstance.
 */
package org.mirerex.impl.dispatch;

public abstract class DispatchMapBase {

    protected abstract void bind(DispatchMapInstance instance);
}
