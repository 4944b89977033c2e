/*
 * Error-level event wrapping a throwable, registered under a fixed event type id and title.
 */
package org.mirerex.impl.dispatch;

import org.mirerex.Event;
import org.mirerex.EventType;

@EventType(id = 519197583, title = "FailureEvent")
class DispatchFailureEvent extends Event {

    DispatchFailureEvent(Throwable e) {
        super(Level.ERROR, e);
    }
}
