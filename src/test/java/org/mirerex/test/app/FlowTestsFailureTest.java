/*
 * Runs the failing-script classes in a nested JUnitCore and checks how their failures are
 * reported. A mismatch names the script file and the line of the awaited message, and a timeout
 * fails only its own script.
 */
package org.mirerex.test.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.mirerex.test.TestTimedOutException;

public class FlowTestsFailureTest {

    @Test
    public void scriptThatDoesNotMatchFailsWithTheLineOfTheAwaitedMessage() {
        Result result = new JUnitCore().run(Request.aClass(DeclinedPaymentScripts.class));

        assertEquals(1, result.getRunCount());
        assertEquals(1, result.getFailureCount());
        String message = result.getFailures().get(0).getMessage();
        // The message names the script path and the line of the message the script was waiting
        // for.
        assertTrue(message, message.startsWith("Test failed, see log for details\nTest: scripts/failing/PayDeclined.test:25\n"));
    }

    @Test
    public void timedOutScriptFailsAloneAndTheNextScriptPasses() {
        // The timeout is set only for this run and cleared in finally, so later tests keep the
        // default.
        System.setProperty("tests.timeout", "3000");
        try {
            Result result = new JUnitCore().run(Request.aClass(TimedOutScripts.class));

            assertEquals(2, result.getRunCount());
            // the runner's classes come from the instrumenting class loader
            assertTrue(result.getFailures().stream().anyMatch(f -> f.getException().getClass().getName().equals(TestTimedOutException.class.getName())));
            // Every failure belongs to bankNotCalled, so the other of the two scripts passed.
            result.getFailures().forEach(f -> assertEquals("bankNotCalled", f.getDescription().getMethodName()));
        } finally {
            System.clearProperty("tests.timeout");
        }
    }
}
