/*
 * Handles one expired or evicted dispatch-map entry, created by
 * DispatchMapInstance.handleNextTimeout with the key and value taken at that moment. It runs in a
 * new processing context, first recording the key's removal, then letting the map's timeout
 * handler pick a follow-up: send a response, resume a suspended flow, start a new flow, or several
 * of these. Without a handler only the removal happens.
 */
package org.mirerex.impl.dispatch;

import org.mirerex.ProcessingContext;
import org.mirerex.protocol.DispatchMap;
import org.mirerex.protocol.Dispatcher;
import org.mirerex.protocol.ProtocolException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DispatchTimeoutCommand extends DispatchCommand {
    private static final Logger log = LoggerFactory.getLogger(DispatchTimeoutCommand.class);

    private DispatchMapInstance dispatchMapInstance;
    private Object key;
    private Object value;
    private DispatchMap.TimeoutHandler timeoutHandler;

    public DispatchTimeoutCommand(DispatchMapInstance dispatchMapInstance, Object key, Object value, DispatchMap.TimeoutHandler timeoutHandler) {
        // A fresh context, so the removal this command writes claims the key apart from any other
        // command.
        super(ProcessingContext.newInstance());
        this.dispatchMapInstance = dispatchMapInstance;
        this.key = key;
        this.value = value;
        this.timeoutHandler = timeoutHandler;
    }

    @Override
    public void execute() throws InterruptedException {
        log.trace("DispatchMapItem timeout: {} -> {}", key, value);
        // The removal goes through the map's normal write path, so it is a revision committed or
        // reverted with this command; markIrreversibleRevisions is called before the handler runs.
        dispatchMapInstance.remove(key);
        markIrreversibleRevisions();
        if (timeoutHandler != null) {
            Dispatcher.TimeoutAction action = timeoutHandler.dispatchTimeout(key, value);
            processTimeoutAction(action);
        }
    }

    /**
     * Nested Multiple actions are handled depth first in order; a null action does nothing and an
     * unknown type throws IllegalArgumentException.
     */
    private void processTimeoutAction(Dispatcher.TimeoutAction action) throws InterruptedException {
        if (action instanceof Dispatcher.TimeoutAction.SendMessage) {
            Dispatcher.TimeoutAction.SendMessage sr = (Dispatcher.TimeoutAction.SendMessage) action;
            try {
                sendResponse(sr.getCorrelation(), sr.getFlowId(), sr.getMessage());
            } catch (ProtocolException e) {
                log.error("Unable to send response", e);
            }
        } else if (action instanceof Dispatcher.TimeoutAction.ContinueFlow) {
            Dispatcher.TimeoutAction.ContinueFlow cf = (Dispatcher.TimeoutAction.ContinueFlow) action;
            continueFlowWithResponse(cf.getSuspension(), cf.getContinueArg());
        } else if (action instanceof Dispatcher.TimeoutAction.StartFlow) {
            Dispatcher.TimeoutAction.StartFlow sf = (Dispatcher.TimeoutAction.StartFlow) action;
            startFlow(sf.getFlowId(), sf.getFlowClass(), sf.getMessage());
        } else if (action instanceof Dispatcher.TimeoutAction.Multiple) {
            Dispatcher.TimeoutAction.Multiple m = (Dispatcher.TimeoutAction.Multiple) action;
            for (Dispatcher.TimeoutAction nested : m.getActions()) {
                processTimeoutAction(nested);
            }
        } else if (action != null) {
            throw new IllegalArgumentException();
        }
    }
}
