package org.mirerex.protocol;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;

/**
 * Connector callback for tests: received messages, acknowledged correlations and errors land in one queue,
 * read on the test thread.
 */
public class QueueCallback<M> implements Connector.Callback<M> {
    /**
     * All three kinds of event share one queue, so the test reads them in the order they arrived.
     */
    private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

    @Override
    public boolean receive(Connector.MessageContext<M>[] messages, int length) {
        for (int i = 0; i < length; i++) {
            queue.add(messages[i].getMessage());
        }
        return true;
    }

    @Override
    public void acknowledge(Correlation[] correlations, int length) {
        for (int i = 0; i < length; i++) {
            queue.add(correlations[i]);
        }
    }

    @Override
    public void handle(ProtocolException[] errors, Correlation[] correlations, int length) {
        for (int i = 0; i < length; i++) {
            queue.add(errors[i]);
        }
    }

    /** Next item of the given class, failing on anything else or on none within 10 s */
    public <T> T next(Class<T> type) throws InterruptedException {
        // poll returns null once the 10 s run out, which the next assertion reports.
        Object item = queue.poll(10, TimeUnit.SECONDS);
        Assert.assertNotNull("nothing came back within 10 s", item);
        // An error of a type the test did not ask for is rethrown as the cause, so its stack trace
        // shows in the failure.
        if (item instanceof Throwable && !type.isInstance(item)) {
            throw new AssertionError("unexpected error", (Throwable) item);
        }
        Assert.assertTrue("unexpected " + item, type.isInstance(item));
        return type.cast(item);
    }
}
