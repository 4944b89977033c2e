/*
 * Runs a flow with this continuation's ContinuationStack installed as the thread's current stack,
 * where suspend() finds it. The first execute runs with restore clear and every later one with
 * restore set. A run that returns with the suspend flag raised must have left frames on the stack,
 * and the continuation stays incomplete. Any other return marks it completed and empties the
 * stack.
 */
package org.mirerex.impl.continuation;

import java.io.Serializable;

import org.mirerex.Flow;
import org.mirerex.ProcessingContext;
import org.mirerex.SuspendExecution;

/**
 * Runs or resumes a flow on the calling thread; suspended frames are kept on its stack
 */
public class Continuation implements Serializable {
    private final Flow flow;
    private final Object startArg;
    private final ContinuationStack stack = new ContinuationStack();
    private boolean started;
    private boolean completed;

    public Continuation(Flow flow, Object startArg) {
        this.flow = flow;
        this.startArg = startArg;
    }

    public void execute(ProcessingContext context) throws Exception {
        // Putting the previous stack back in finally keeps nested executes on one thread apart,
        // even when the flow throws.
        ContinuationStack previous = ContinuationStack.current.get();
        ContinuationStack.current.set(stack);
        try {
            stack.restore = started;
            stack.suspend = false;
            started = true;
            try {
                flow.process(startArg);
            } catch (SuspendExecution e) {
                throw new IllegalStateException(e);
            }
            if (stack.suspend) {
                stack.suspend = false;
                if (stack.isEmpty()) {
                    throw new IllegalStateException("Flow suspended, but no frame was saved: " + flow.getClass().getName() + " is not instrumented");
                }
            } else {
                completed = true;
                stack.clear();
            }
        } finally {
            ContinuationStack.current.set(previous);
        }
    }

    public boolean isCompleted() {
        return completed;
    }

    public static void suspend() throws SuspendExecution {
        ContinuationStack stack = ContinuationStack.get();
        if (stack == null) {
            throw new IllegalStateException("Not inside a flow");
        }
        // While restore is set, the first suspend call clears it and returns without suspending;
        // otherwise it only raises the flag that execute checks after the flow returns.
        if (stack.restore) {
            stack.restore = false;
        } else {
            stack.suspend = true;
        }
    }
}
