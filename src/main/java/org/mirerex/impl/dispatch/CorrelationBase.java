/*
 * Serializable base for correlations: an outgoing flag that, once set, is never cleared, plus a
 * transient resource queue left out of serialized form.
 */
package org.mirerex.impl.dispatch;

import java.io.Serializable;

public abstract class CorrelationBase implements Serializable {
    private boolean outgoing;
    private transient ResourceQueue resourceQueue;

    /**
     * Returns the argument itself, typed as its own subclass, so marking works inline.
     */
    public static <C extends CorrelationBase> C markOutgoing(C correlation) {
        correlation.setOutgoing();
        return correlation;
    }

    void setOutgoing() {
        outgoing = true;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    ResourceQueue getResourceQueue() {
        return resourceQueue;
    }

    void setResourceQueue(ResourceQueue resourceQueue) {
        this.resourceQueue = resourceQueue;
    }
}
