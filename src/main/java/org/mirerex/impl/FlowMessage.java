/*
 * Mutable holder that carries a message together with the resource, flow id, suspension and
 * processing context it belongs to. Every field except the flow id has a setter, so the flow id is
 * fixed at construction while the rest can be replaced later.
 */
package org.mirerex.impl;

import org.mirerex.Flow;
import org.mirerex.ProcessingContext;
import org.mirerex.Suspension;
import org.mirerex.protocol.Resource;

public class FlowMessage {
    private Object message;
    private Resource resource;
    private Flow.Id flowId;
    private Suspension suspension;
    private ProcessingContext context;

    /**
     * No argument is checked, so any field may start as null.
     */
    public FlowMessage(Object message, Resource resource, Flow.Id flowId, Suspension suspension, ProcessingContext context) {
        this.message = message;
        this.resource = resource;
        this.flowId = flowId;
        this.suspension = suspension;
        this.context = context;
    }

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public Flow.Id getFlowId() {
        return flowId;
    }

    public Suspension getSuspension() {
        return suspension;
    }

    public void setSuspension(Suspension suspension) {
        this.suspension = suspension;
    }

    public ProcessingContext getContext() {
        return context;
    }

    public void setContext(ProcessingContext context) {
        this.context = context;
    }
}
