/*
 * Handles a suspension by returning a batch action that puts a scheduler request, pairing the
 * stored key with the current context, onto the MireRexImpl scheduler queue.
 */
package org.mirerex.impl;

import org.mirerex.ProcessingContext;
import org.mirerex.SuspendHandler;
import org.mirerex.Suspension;
import org.mirerex.util.BatchAction;

class CancelSuspendHandler implements SuspendHandler{
	private Object key;
	
	CancelSuspendHandler(Object key){
		this.key = key;
	}
	
	@Override
	public BatchAction onSuspend(ProcessingContext context, Suspension suspension){
		MireRexImpl mireRex = MireRexImpl.getInstance();
		// The key fixed at construction goes into every request this handler builds.
		return BatchAction.putNow(mireRex.getSchedulerQueue(), new FlowScheduler.Request(key, context));
	}
}
