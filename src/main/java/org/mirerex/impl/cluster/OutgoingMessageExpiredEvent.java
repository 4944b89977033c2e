/*
 * Defines an error-level event for when the time to pass a message to a cluster front node runs
 * out.
 */
package org.mirerex.impl.cluster;

import org.mirerex.Event;
import org.mirerex.EventType;

@EventType(id = 2036229494, title = "Истекло время на передачу сообщения фронт-узлу кластера")
class OutgoingMessageExpiredEvent extends Event {
    OutgoingMessageExpiredEvent() {
        super(Event.Level.ERROR);
    }
}
