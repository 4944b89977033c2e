/*
 * Holds one message on its way through the protocol pipeline, with fields filled by different
 * stages: the raw connector payload, the parsed message, resource, correlation, text, body, error
 * and timestamp. Incoming and pipeline messages are built with their ProtocolInstance and a
 * direction flag. The second constructor instead wraps an outer and inner message with a flow id.
 * complete() attaches a commit handler to the processing context, which produces a
 * CommitProcessor-backed batch action.
 */
package org.mirerex.impl.protocol;

import java.sql.SQLException;

import org.mirerex.Flow;
import org.mirerex.ProcessingContext;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.protocol.Resource;
import org.mirerex.util.BatchActionEx;

public class ProtocolMessage {

    private long id;
    private Object connectorMessage;
    private Object message;
    private Resource resource;
    private Correlation correlation;
    private String text;
    private byte[] body;
    private Flow.Id flowId;
    private ProtocolInstance protocolInstance;
    private ProtocolException error;
    private long timestamp;
    private ProcessingContext context;
    private boolean incoming;
    private String remoteAddress;
    private Object outerMessage;

    public ProtocolMessage(ProtocolInstance protocolInstance, ProcessingContext context, boolean incoming) {
        this.protocolInstance = protocolInstance;
        this.context = context;
        this.incoming = incoming;
    }

    /**
     * Leaves protocolInstance null and incoming false, so such a message never counts as an
     * acknowledgement.
     */
    public ProtocolMessage(ProcessingContext context, Flow.Id flowId, Object outerMessage, Object innerMessage) {
        this.context = context;
        this.flowId = flowId;
        this.message = innerMessage;
        this.outerMessage = outerMessage;
    }

    public long getId() {
        return id;
    }

    /**
     * Set from the connector's id on receive and replaced by a freshly generated id on send.
     */
    public void setId(long id) {
        this.id = id;
    }

    public Object getConnectorMessage() {
        return connectorMessage;
    }

    public void setConnectorMessage(Object connectorMessage) {
        this.connectorMessage = connectorMessage;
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

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public Flow.Id getFlowId() {
        return flowId;
    }

    public void setFlowId(Flow.Id flowId) {
        this.flowId = flowId;
    }

    public ProtocolInstance getProtocolInstance() {
        return protocolInstance;
    }

    public ProtocolException getError() {
        return error;
    }

    public boolean isError() {
        return error != null;
    }

    /**
     * The flag is recorded on the exception itself before storing it; passing null clears the
     * error without touching any flag.
     */
    public void setError(ProtocolException error, boolean associatedWithProtocolMessage) {
        if (error != null) {
            error.setAssociatedWithProtocolMessage(associatedWithProtocolMessage);
        }
        this.error = error;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Correlation getCorrelation() {
        return correlation;
    }

    public void setCorrelation(Correlation correlation) {
        this.correlation = correlation;
    }

    public boolean isIncoming() {
        return incoming;
    }

    /**
     * True for a received item with neither connector payload nor error, matching the receive-side
     * case that is committed without parsing.
     */
    public boolean isAcknowledgement() {
        return incoming && connectorMessage == null && error == null;
    }

    /**
     * Each call adds a new handler, so calling it twice registers two commits for the same
     * message.
     */
    public ProcessingContext complete() {
        context.addHandler(getHandler());
        return context;
    }

    public ProcessingContext.Handler getHandler() {
        return new ProcessingContext.Handler() {
            @Override
            public BatchActionEx<?, ProcessingContext.CommitContext, SQLException> commit() {
                // Pairs this message with the CommitProcessor class and its constructor reference;
                // what is committed is decided by CommitProcessor.
                return new BatchActionEx<>(ProtocolMessage.this, CommitProcessor.class, CommitProcessor::new);
            }
        };
    }

    public ProcessingContext getContext() {
        return context;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public Object getOuterMessage() {
        return outerMessage;
    }

}
