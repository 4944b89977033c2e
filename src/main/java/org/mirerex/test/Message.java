/*
 * Holds one event that a connector delivered to the test runner, either a received message or a
 * protocol error, with the originating participant, its correlation and a wall-clock arrival time
 * in milliseconds.
 */
package org.mirerex.test;

import org.mirerex.protocol.Correlation;

public class Message {
    Participant participant;
    Object connectorMessage;
    Throwable error;
    Correlation correlation;
    long ts;

    public Message(Participant participant, Object connectorMessage, Throwable error, Correlation correlation, long ts) {
        this.participant = participant;
        this.connectorMessage = connectorMessage;
        this.error = error;
        this.correlation = correlation;
        this.ts = ts;
    }
}
