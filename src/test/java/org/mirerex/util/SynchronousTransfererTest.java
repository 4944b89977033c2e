/*
 * Starts two offerers while the taker is in take, then checks that the taker got the first offer
 * and that only one offer reported success.
 */
package org.mirerex.util;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SynchronousTransfererTest {

    @Test
    public void oneTakerAcceptsOneOfTwoOffers() throws Exception {
        SynchronousTransferer<String> transferer = new SynchronousTransferer<>();
        AtomicInteger accepted = new AtomicInteger();
        // Each offerer adds 1 only if its offer returned true, so accepted counts the successful
        // offers.
        Thread[] offerers = {new Thread(() -> accepted.addAndGet(transferer.offer("a") ? 1 : 0)),
                new Thread(() -> accepted.addAndGet(transferer.offer("b") ? 1 : 0))};
        // both offerers wait for the lock that the taker holds until it awaits
        String taken = transferer.take(() -> {
            for (Thread offerer : offerers) {
                offerer.start();
                // Waiting until "a" is in WAITING before "b" starts fixes their order, which is
                // why "a" is expected below.
                while (offerer.getState() != Thread.State.WAITING) {
                    Thread.onSpinWait();
                }
            }
        });
        for (Thread offerer : offerers) {
            offerer.join();
        }
        assertEquals(1, accepted.get());
        assertEquals("a", taken);
    }
}
