/*
 * Logs a TimeoutEvent instead of the generic failure event when flushed.
 */
package org.mirerex.protocol;

import org.mirerex.Event;

public class ProtocolTimeoutException extends ProtocolException {
    @Override protected void logEvent() {
        Event.log(new TimeoutEvent());
    }
}
