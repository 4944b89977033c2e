/*
 * Runs one outbound message through its dispatcher and carries out the returned action: sending a
 * message on a correlation, resuming a suspended flow, or several of these. The message is
 * acknowledged right away unless the protocol restrains outgoing traffic, in which case the
 * correlation gets the resource queue and the acknowledgement is left pending; at most one
 * restrained send is allowed per message.
 */
package org.mirerex.impl.dispatch;

import org.mirerex.Suspension;
import org.mirerex.impl.FlowMessage;
import org.mirerex.impl.protocol.ProtocolInstance;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.Dispatcher;

class DispatchOutCommand extends DispatchCommand {
    private FlowMessage fm;
    private ResourceQueue resourceQueue;
    private Runnable acknowledgeFn;

    DispatchOutCommand(FlowMessage fm, ResourceQueue resourceQueue, Runnable acknowledgeFn) {
        super(fm.getContext());
        this.fm = fm;
        this.resourceQueue = resourceQueue;
        this.acknowledgeFn = acknowledgeFn;
    }

    @Override
    public void execute() throws InterruptedException {
        Suspension suspension = fm.getSuspension();
        Dispatcher.OutAction action = dispatcher.dispatchOut(fm.getMessage(), fm.getFlowId(), suspension);
        // restrained counts sends held back by the protocol: with 0 the message is acknowledged
        // here, with 1 it is left to the correlation's resource queue, and with 2 or more the
        // command fails.
        int restrained = processOutAction(this.protocolInstance, suspension, action);
        if (restrained == 0) {
            acknowledgeFn.run();
        } else {
            if (restrained > 1) {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Returns how many restrained sends the action tree holds; e.g. Multiple of a restrained send
     * and a continue gives 1 + 0 = 1. A null action does nothing and counts 0; an unknown type
     * throws IllegalArgumentException.
     */
    private int processOutAction(ProtocolInstance protocolInstance, Suspension suspension, Dispatcher.OutAction action) throws InterruptedException {
        if (action instanceof Dispatcher.OutAction.SendMessage) {
            Dispatcher.OutAction.SendMessage sm = (Dispatcher.OutAction.SendMessage) action;
            Correlation correlation = sm.getCorrelation();
            sendMessage(protocolInstance, correlation, sm.getFlowId(), sm.getMessage(), fm.getResource());
            // The correlation is cast to CorrelationBase to attach the queue, so correlations used
            // with restraining protocols must extend it.
            if (protocolInstance.restrainsOutgoing()) {
                ((CorrelationBase) correlation).setResourceQueue(resourceQueue);
                return 1;
            }
        } else if (action instanceof Dispatcher.OutAction.ContinueFlow) {
            Dispatcher.OutAction.ContinueFlow cf = (Dispatcher.OutAction.ContinueFlow) action;
            continueFlowWithResponse(suspension, cf.getContinueArg());
        } else if (action instanceof Dispatcher.OutAction.Multiple) {
            Dispatcher.OutAction.Multiple m = (Dispatcher.OutAction.Multiple) action;
            int restrained = 0;
            for (Dispatcher.OutAction nested : m.getActions()) {
                restrained += processOutAction(protocolInstance, suspension, nested);
            }
            return restrained;
        } else if (action != null) {
            throw new IllegalArgumentException();
        }
        return 0;
    }
}
