/*
 * Handles a suspension by registering a delayed handler on the processing context, then committing
 * that context.
 */
package org.mirerex.impl;

import org.mirerex.ProcessingContext;
import org.mirerex.SuspendHandler;
import org.mirerex.Suspension;
import org.mirerex.util.BatchAction;

class DelaySuspendHandler implements SuspendHandler {
    private Object key;
    private long delay;

    DelaySuspendHandler(Object key, long delay) {
        this.key = key;
        this.delay = delay;
    }

    @Override
    public BatchAction onSuspend(ProcessingContext context, Suspension suspension) {
        // Built from the constructor's key and delay plus this suspension, and added before the
        // commit below.
        context.addHandler(DeferredFlow.getDelayHandler(key, delay, suspension));
        return context.commit();
    }
}
