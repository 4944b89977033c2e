/*
 * Handles every suspension the same way, returning whatever batch action the context's
 * commitThenResume produces, whatever the suspension is.
 */
package org.mirerex.impl.persistence;

import org.mirerex.ProcessingContext;
import org.mirerex.SuspendHandler;
import org.mirerex.Suspension;
import org.mirerex.util.BatchAction;

class CommitSuspendHandler implements SuspendHandler {

    @Override
    public BatchAction onSuspend(ProcessingContext ctx, Suspension suspension) {
        return ctx.commitThenResume();
    }
}
