package org.mirerex;

/**
 * This is the low level suspension API.
 */
public interface Suspension extends AppStateItem {

    Flow.Id getFlowId();

    <T extends SuspendHandler> T getSuspendHandler();

    void setExceptionOnResume(Throwable throwable);

    boolean isCompleted();

}
