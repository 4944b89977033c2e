/*
 * Base class that gives a dispatcher access to its worker, so it can attach logged messages to the
 * command being executed.
 */
package org.mirerex.impl.dispatch;

import javax.annotation.Nonnull;

import org.mirerex.Flow;
import org.mirerex.impl.protocol.ProtocolMessage;

public abstract class DispatcherBase {
    DispatchWorker worker;

    /**
     * Must be called while a command is executing, because it reads the worker's currentCommand,
     * which is null between commands.
     */
    protected void logInnerMessage(@Nonnull Flow.Id flowId, Object outerMessage, Object innerMessage) {
        DispatchCommand command = worker.currentCommand;
        command.addHandler(new ProtocolMessage(
                command.getContext(),
                flowId,
                outerMessage,
                innerMessage)
                .getHandler()
        );
    }

}
