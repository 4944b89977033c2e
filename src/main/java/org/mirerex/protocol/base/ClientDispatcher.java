/*
 * Tracks outgoing client requests until a response, transport error or timeout arrives, then
 * resumes the suspended flow with that outcome. dispatchOut creates a correlation and stores the
 * suspension under it with a timeout. When message-id getters are supplied, a second map links the
 * request's id to that correlation, so responses are matched by id instead of by transport
 * correlation. Each completion path removes the entries it uses, so a late duplicate finds nothing
 * and returns null.
 */
package org.mirerex.protocol.base;

import java.io.Serializable;
import java.util.function.Function;

import org.mirerex.Flow;
import org.mirerex.Suspension;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.DispatchMap;
import org.mirerex.protocol.Dispatcher;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.protocol.ProtocolTimeoutException;
import org.mirerex.util.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientDispatcher<O, I> extends Dispatcher<I, O> {

    private static final Logger log = LoggerFactory.getLogger(ClientDispatcher.class);

    /**
     * dispatchTimeout is the handler for entries whose timeout passes without an answer.
     */
    private final DispatchMap<Correlation, Request> requestByCorrelation = new DispatchMap<>(this::dispatchTimeout);
    private final DispatchMap<Serializable, Correlation> requestByMessageId = new DispatchMap<>();

    private Function<O, ? extends Serializable> requestMessageIdGetter;
    private Function<I, ? extends Serializable> responseMessageIdGetter;
    private int responseTimeout;

    /**
     * Leaves both getters null, so responses are matched only by correlation.
     */
    public ClientDispatcher() {
    }

    @Override
    public void setConfig(Config config) {
        responseTimeout = config.getInteger("responseTimeout");
    }

    protected ClientDispatcher(Function<O, ? extends Serializable> requestMessageIdGetter,
                               Function<I, ? extends Serializable> responseMessageIdGetter) {
        this.requestMessageIdGetter = requestMessageIdGetter;
        this.responseMessageIdGetter = responseMessageIdGetter;
    }

    @Override
    public InAction dispatchIn(I message, Correlation correlation) {
        // Example: a request whose id is 42 is stored as 42 → C and C → request; a response with
        // id 42 removes both and continues the flow, while a second response with 42 finds nothing
        // and returns null.
        if (responseMessageIdGetter == null)
            return dispatchIn(correlation, message);
        Serializable messageId = responseMessageIdGetter.apply(message);
        Correlation requestCorrelation = requestByMessageId.remove(messageId);
        if (requestCorrelation == null) {
            log.debug("Correlation not found for messageId {}", messageId);
            return null;
        }
        Request request = requestByCorrelation.remove(requestCorrelation);
        if (request == null) {
            log.debug("Request not found for message with {}", requestCorrelation);
            return null;
        }
        return new InAction.ContinueFlow(request.suspension, message);
    }

    @Override
    public InAction dispatchIn(ProtocolException error, Correlation correlation) {
        Request request = requestByCorrelation.remove(correlation);
        if (request == null) {
            log.debug("Request not found for error with {}", correlation);
            return null;
        }
        // Clears the id entry too, so a response arriving after the error cannot match the
        // finished request.
        if (request.messageId != null)
            requestByMessageId.remove(request.messageId);
        return new InAction.ContinueFlow(request.suspension, error);
    }

    @Override
    public OutAction dispatchOut(O message, Flow.Id flowId, Suspension suspension) {
        Correlation correlation = newCorrelation();
        Serializable messageId = requestMessageIdGetter != null ? requestMessageIdGetter.apply(message) : null;
        Request request = new Request(suspension, messageId);
        requestByCorrelation.put(correlation, request, getRequestTimeout(message));
        if (messageId != null)
            requestByMessageId.put(messageId, correlation);
        return new OutAction.SendMessage(flowId, correlation, message);
    }

    /**
     * Clears the id entry and resumes the flow with a ProtocolTimeoutException instead of a
     * response.
     */
    private TimeoutAction dispatchTimeout(Correlation correlation, Request request) {
        if (request.messageId != null)
            requestByMessageId.remove(request.messageId);
        return new TimeoutAction.ContinueFlow(request.suspension, new ProtocolTimeoutException());
    }

    private InAction dispatchIn(Correlation correlation, Object continueArg) {
        Request request = requestByCorrelation.remove(correlation);
        if (request == null) {
            log.debug("Request not found for message with {}", correlation);
            return null;
        }
        return new InAction.ContinueFlow(request.suspension, continueArg);
    }

    /**
     * Per-message hook; by default every request gets the configured responseTimeout.
     */
    protected long getRequestTimeout(O message) {
        return responseTimeout;
    }

    private static class Request implements Serializable {

        private Suspension suspension;
        private Serializable messageId;

        private Request(Suspension suspension, Serializable messageId) {
            this.suspension = suspension;
            this.messageId = messageId;
        }

    }

}
