/*
 * Defines an error-level event for when no cluster front node is available.
 */
package org.mirerex.impl.cluster;

import org.mirerex.Event;
import org.mirerex.EventType;

@EventType(id = 1001641157, title = "Нет доступного фронт-узла кластера")
class FrontNotFoundEvent extends Event {
    FrontNotFoundEvent() {
        super(Event.Level.ERROR);
    }
}
