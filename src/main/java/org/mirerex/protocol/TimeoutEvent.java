/*
 * A WARN-level event with no cause, registered under a fixed event type id.
 */
package org.mirerex.protocol;

import org.mirerex.Event;
import org.mirerex.EventType;

@EventType(id = 1580375014, title = "TimeoutEvent")
public class TimeoutEvent extends Event {
    public TimeoutEvent() {
        super(Level.WARN);
    }
}
