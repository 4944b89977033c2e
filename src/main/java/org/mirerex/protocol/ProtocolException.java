/*
 * Checked exception for protocol failures that can log itself as a failure event at most once. The
 * beforeDataSent flag is set only through the constructors that take it and defaults to false.
 * flushEvent logs only when the exception is not tied to a protocol message and has not been
 * flushed yet, and subclasses choose the event by overriding logEvent.
 */
package org.mirerex.protocol;

import org.mirerex.Event;
import org.mirerex.EventType;

public class ProtocolException extends Exception {
    private boolean associatedWithProtocolMessage;
    private boolean eventFlushed;
    private boolean beforeDataSent;

    public ProtocolException() {}

    public ProtocolException(boolean beforeDataSent) {
        this.beforeDataSent = beforeDataSent;
    }

    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(String message, boolean beforeDataSent) {
        super(message);
        this.beforeDataSent = beforeDataSent;
    }

    public ProtocolException(String message, boolean beforeDataSent, Throwable cause) {
        super(message, cause);
        this.beforeDataSent = beforeDataSent;
    }

    public ProtocolException(Throwable cause) {
        super(cause);
    }

    public ProtocolException(boolean beforeDataSent, Throwable cause) {
        super(cause);
        this.beforeDataSent = beforeDataSent;
    }

    public void setAssociatedWithProtocolMessage(boolean associatedWithProtocolMessage) {
        this.associatedWithProtocolMessage = associatedWithProtocolMessage;
    }

    public void flushEvent() {
        // Calls after the first log do nothing, and marking the exception as associated with a
        // protocol message suppresses logging entirely.
        if (!associatedWithProtocolMessage && !eventFlushed) {
            logEvent();
            eventFlushed = true;
        }
    }

    public boolean wasThrownBeforeDataSent() {
        return beforeDataSent;
    }

    protected void logEvent() {
        Event.log(new FailureEvent(this));
    }

    @EventType(id = 2133124606, title = "Ошибка при взаимодействии с внешней системой")
    private static class FailureEvent extends Event {
        private FailureEvent(ProtocolException e) {
            super(Level.ERROR, e);
        }
    }
}
