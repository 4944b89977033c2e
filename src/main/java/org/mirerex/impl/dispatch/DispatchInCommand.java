/*
 * Dispatches one incoming protocol message. The dispatcher maps the message, or its protocol
 * error, together with its correlation to an in-action. That action is translated into the
 * inherited flow start, flow continuation or message send. The message's own handler is then
 * registered with the command.
 */
package org.mirerex.impl.dispatch;

import org.mirerex.impl.protocol.ProtocolMessage;
import org.mirerex.protocol.Dispatcher;
import org.mirerex.protocol.ProtocolException;

class DispatchInCommand extends DispatchCommand {
    private ProtocolMessage pm;

    DispatchInCommand(ProtocolMessage pm) {
        super(pm.getContext());
        this.pm = pm;
    }

    @Override
    public void execute() throws InterruptedException {
        Dispatcher.InAction action;
        ProtocolException error = pm.getError();
        if (error == null) {
            action = dispatcher.dispatchIn(pm.getMessage(), pm.getCorrelation());
        }
        else {
            action = dispatcher.dispatchIn(error, pm.getCorrelation());
        }

        // A null action leaves the message's flow id unchanged and produces no work.
        if (action != null) {
            pm.setFlowId(action.getFlowId());
        }

        processInAction(action);

        addHandler(pm.getHandler());
    }

    private void processInAction(Dispatcher.InAction action) throws InterruptedException {
        if (action instanceof Dispatcher.InAction.StartFlow) {
            Dispatcher.InAction.StartFlow sf = (Dispatcher.InAction.StartFlow) action;
            startFlow(sf.getFlowId(), sf.getFlowClass(), sf.getMessage());
        }
        else if (action instanceof Dispatcher.InAction.ContinueFlow) {
            Dispatcher.InAction.ContinueFlow cf = (Dispatcher.InAction.ContinueFlow) action;
            continueFlowWithResponse(cf.getSuspension(), cf.getContinueArg());
        }
        else if (action instanceof Dispatcher.InAction.SendMessage) {
            Dispatcher.InAction.SendMessage sm = (Dispatcher.InAction.SendMessage) action;
            // Sends reuse the incoming message's protocol instance and resource.
            sendMessage(pm.getProtocolInstance(), sm.getCorrelation(), sm.getFlowId(), sm.getMessage(), pm.getResource());
        }
        else if (action instanceof Dispatcher.InAction.Multiple) {
            Dispatcher.InAction.Multiple m = (Dispatcher.InAction.Multiple) action;
            // Nested actions are processed depth-first in list order, so a Multiple may itself
            // contain Multiple actions.
            for (Dispatcher.InAction nested : m.getActions()) {
                processInAction(nested);
            }
        }
        else if (! (action instanceof Dispatcher.InAction.BindOnly)) {
            if (action != null) {
                throw new IllegalArgumentException();
            }
        }
    }
}
