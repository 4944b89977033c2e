/*
 * An ERROR-level event that wraps a given throwable and is registered under a fixed event type id.
 */
package org.mirerex.impl.protocol;

import org.mirerex.Event;
import org.mirerex.EventType;

@EventType(id = 1214653709, title = "BuildFailedEvent")
public class BuildFailedEvent extends Event {
    public BuildFailedEvent(Throwable e) {
        super(Level.ERROR, e);
    }
}
