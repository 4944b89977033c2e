/*
 * Declares what the test runner needs from one endpoint of a test conversation: creating message
 * definitions, sending, starting and stopping, and answering a failed exchange.
 */
package org.mirerex.test;

import org.mirerex.protocol.Correlation;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.WorkerGroup;

public abstract class Participant {
    /**
     * Package-private; ParticipantImpl uses it to name its worker group in start.
     */
    String name;

    public abstract MessageDef newMessageDef(boolean incoming);

    public abstract void send(Object message, Correlation correlation);

    public abstract void start(WorkerGroup workerGroup, BatchQueue<Message> incomingMessageQueue);

    public abstract void stop();

    public abstract void fail(Correlation correlation);

    public abstract boolean isSyncClient();
}
