/*
 * Queues an outgoing message for a resource when a flow suspends, and holds the response for later
 * reading. The constructor resolves the resource's queue once. onSuspend wraps the message with
 * the flow id, suspension and context, forks a put onto that queue, and returns the context's
 * commit.
 */
package org.mirerex.impl;

import org.mirerex.ProcessingContext;
import org.mirerex.SuspendHandler;
import org.mirerex.Suspension;
import org.mirerex.impl.dispatch.ResourceQueue;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.protocol.Resource;
import org.mirerex.util.BatchAction;

public class SendAndReceiveSuspendHandler<I, O> implements SuspendHandler {

	private Resource resource;
	private O outgoingMessage;
	private I response;

	private transient ResourceQueue resourceQueue;
	
	public SendAndReceiveSuspendHandler(Resource resource, O message) throws ProtocolException {
		this.resource = resource;
		resourceQueue = MireRexImpl.getInstance().getResourceQueue(resource);
		outgoingMessage = message;
	}

	@Override
	public BatchAction onSuspend(ProcessingContext context, Suspension suspension) {
		FlowMessage flowMessage = new FlowMessage(outgoingMessage, resource, suspension.getFlowId(), suspension, context);
		context.fork(BatchAction.putNow(resourceQueue, flowMessage));
		// The message is cleared after queuing, so a second onSuspend would queue a FlowMessage
		// with a null message.
		outgoingMessage = null;
		return context.commit();
	}
	
	public I getResponse() {
		return response;
	}
	
	public void setResponse(I response) {
		this.response = response;
	}
	
}
