/*
 * Server side of request/response protocols: each incoming request class is mapped to a Flow class
 * and a new flow is started for it. The request's correlation is remembered under the flow id, so
 * the flow's later outgoing message can be sent back as the reply. Subclasses fill the mapping
 * with registerFlow or registerRequest and build the replies for unsupported messages and parsing
 * errors. A recorded correlation serves one reply and is then dropped.
 */
package org.mirerex.protocol.base;

import java.util.HashMap;
import java.util.Map;

import net.jodah.typetools.TypeResolver;

import org.mirerex.Flow;
import org.mirerex.Suspension;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.DispatchMap;
import org.mirerex.protocol.Dispatcher;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.util.Config;
import org.mirerex.util.ReflectionsHelper;

public abstract class ServerDispatcher<I, O> extends Dispatcher<I, O> {

    private final DispatchMap<Flow.Id, Correlation> requestByFlowId = new DispatchMap<>();
    private final DispatchMap<Long, Correlation> requestByTrxId = new DispatchMap<>();

    private Map<Class<?>, Class<? extends Flow>> registeredFlows = new HashMap<>();
    private Integer responseTimeout;

    @Override
    public void setConfig(Config config) {
        responseTimeout = config.getInteger("responseTimeout");
    }

    @Override
    public InAction dispatchIn(I message, Correlation correlation) {
        // Exact class lookup: a subclass of a registered request class finds no flow and gets the
        // unsupported-message reply.
        Class<? extends Flow> flowClass = registeredFlows.get(message.getClass());
        Flow.Id flowId = new Flow.Id();
        if (flowClass == null)
            return new InAction.SendMessage(flowId, correlation, newUnsupportedMessageResponse(message));
        return startFlow(flowId, flowClass, message, correlation);
    }

    @Override
    public InAction dispatchIn(ProtocolException error, Correlation correlation) {
        // Parsing errors never reach a flow; a reply is sent at once under a new flow id.
        return new InAction.SendMessage(new Flow.Id(), correlation, newParsingErrorResponse(error));
    }

    @Override
    public OutAction dispatchOut(O message, Flow.Id flowId, Suspension suspension) {
        // The first reply consumes the correlation; a later message from the same flow finds
        // nothing unless continueFlow recorded it again, and null is returned.
        Correlation correlation = requestByFlowId.remove(flowId);
        if (correlation == null) {
            // Falls back to a lookup by the flow id's transaction id.
            correlation = requestByTrxId.remove(flowId.getTrxId());
            if (correlation == null)
                return null;
        }
        return new OutAction.SendMessage(flowId, correlation, message);
    }

    protected abstract O newUnsupportedMessageResponse(I message);

    protected abstract O newParsingErrorResponse(ProtocolException error);

    protected <U extends I> void registerFlow(Class<U> requestClass, Class<? extends Flow<U>> flowClass) {
        // Registering the same request class a second time throws, naming both flow classes.
        Class<? extends Flow> prevFlowClass = registeredFlows.put(requestClass, flowClass);
        if (prevFlowClass != null)
            throw new IllegalArgumentException("Multiple flow classes for request: " + requestClass.getName() + '\n'+
                    '\t' + flowClass.getName() + '\n' +
                    '\t' + prevFlowClass.getName());
    }

    @SuppressWarnings("unchecked")
    protected void registerRequest(Class<? extends I> requestClass) {
        // Scans every Flow subtype and resolves its type argument; exactly one must equal
        // requestClass, so two matching flows or none both throw.
        Class<? extends Flow> flowClass = null;
        for (Class<? extends Flow> c : ReflectionsHelper.getSubTypesOf(Flow.class))
            if (TypeResolver.resolveRawArgument(Flow.class, c).equals(requestClass))
                if (flowClass != null)
                    throw new IllegalArgumentException("Multiple flow classes found for request: " + requestClass.getName() + '\n' +
                            '\t' + flowClass.getName() + '\n' +
                            '\t' + c.getName());
                else
                    flowClass = c;
        if (flowClass == null)
            throw new IllegalArgumentException("Flow class not found for request: " + requestClass.getName());
        registeredFlows.put(requestClass, flowClass);
    }

    @SuppressWarnings("unchecked")
    protected <U extends I> Class<? extends Flow> getRegisteredFlow(Class<U> requestClass) {
        return registeredFlows.get(requestClass);
    }

    protected InAction startFlow(Flow.Id flowId, Class<? extends Flow> flowClass, I message, Correlation correlation) {
        // Stored with the timeout from getResponseTimeout, which bounds how long the correlation
        // waits for the flow's reply.
        requestByFlowId.put(flowId, correlation, getResponseTimeout(message));
        return new InAction.StartFlow(flowId, flowClass, message);
    }

    protected InAction continueFlow(Suspension suspension, I message, Correlation correlation) {
        // Records the correlation again for an existing flow, so its next outgoing message goes
        // out as the reply to this message.
        requestByFlowId.put(suspension.getFlowId(), correlation, getResponseTimeout(message));
        return new InAction.ContinueFlow(suspension, message);
    }

    protected OutAction continueFlow(Flow.Id flowId, I message, Correlation correlation) {
        requestByFlowId.put(flowId, correlation, getResponseTimeout(message));
        return new OutAction.ContinueFlow(message);
    }

    /**
     * responseTimeout is an Integer set by setConfig, which must run first, since unboxing null
     * throws here.
     */
    protected long getResponseTimeout(I message) {
        return responseTimeout;
    }

    protected long getResponseTimeout() {
        return responseTimeout;
    }

}
