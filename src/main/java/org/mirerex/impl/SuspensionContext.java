/*
 * Holds the state of one resumption of a flow: its suspension, a just-started flag, a
 * continue-after-commit flag set later, and a list of post-flow handlers that callers change in
 * place.
 */
package org.mirerex.impl;

import java.util.ArrayList;
import java.util.List;

import org.mirerex.ProcessingContext;
import org.mirerex.Suspension;

public class SuspensionContext {

	private SuspensionImpl suspension;
	private boolean justStarted;
	private boolean continueAfterCommit;

	private List<ProcessingContext.Handler> postFlowHandlers = new ArrayList<>();

	public SuspensionContext(Suspension suspension, boolean justStarted) {
		// The cast requires a SuspensionImpl, and any other Suspension fails with
		// ClassCastException.
		this.suspension = (SuspensionImpl) suspension;
		this.justStarted = justStarted;
	}
	
	public boolean isJustStarted() {
		return justStarted;
	}

	public List<ProcessingContext.Handler> getPostFlowHandlers() {
		return postFlowHandlers;
	}

	public boolean isCommitFailed() {
		// A null suspension never reports a failed commit.
		return suspension != null && suspension.isCommitFailed();
	}

	public boolean isContinueAfterCommit() {
		return continueAfterCommit;
	}

	public SuspensionImpl getSuspension() {
		return suspension;
	}

	public void setContinueAfterCommit(boolean continueAfterCommit) {
		this.continueAfterCommit = continueAfterCommit;
	}
	
}
