/*
 * Checks that callWithTimeout, used by a worker in a group, stops a task that would otherwise
 * sleep for a minute and throws TimedOutError.
 */
package org.mirerex.util;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WorkerGroupTest {

    @Test
    public void callOfAWorkerOfTheGroupIsStoppedAtItsTimeout() throws Exception {
        WorkerGroup group = new WorkerGroup("WorkerGroupTest");
        CountDownLatch timedOut = new CountDownLatch(1);
        new Worker(group) {
            @Override
            protected void run() throws Exception {
                try {
                    callWithTimeout(() -> {
                        Thread.sleep(60_000);
                        return null;
                    }, 100);
                } catch (TimedOutError e) {
                    // The latch is released only if TimedOutError is thrown; a normal return or
                    // any other exception leaves it unreleased.
                    timedOut.countDown();
                }
            }
        }.start();
        // The 10-second bound makes a missing timeout fail the test instead of leaving it waiting
        // for the whole sleep.
        assertTrue(timedOut.await(10, TimeUnit.SECONDS));
        group.stop();
    }
}
