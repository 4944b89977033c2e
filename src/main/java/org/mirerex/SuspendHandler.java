package org.mirerex;

import java.io.Serializable;

import org.mirerex.util.BatchAction;

/**
 * Implementation can be:
 *   - a lambda
 *   - an instance of a real class
 */
public interface SuspendHandler extends Serializable {
    BatchAction onSuspend(ProcessingContext ctx, Suspension suspension);
}
