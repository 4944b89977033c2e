/*
 * Tests the script functions declared in functions/functions.test in both directions. generate
 * builds a parameter's value from the given values. receive works as the executor does on a
 * received message: it matches the value against the parameter, captures what it can, then checks
 * and stores it. Most tests generate a value, feed it back through receive, and then show that a
 * tampered value fails with an AssertionError.
 */
package org.mirerex.test.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.mirerex.test.Function;
import org.mirerex.test.TestScriptDefException;
import org.mirerex.test.TestScriptParameters;
import org.mirerex.test.Value;

public class FunctionsTest {
    private TestScriptParameters parameters;

    @Before
    public void readScript() throws TestScriptDefException {
        // The script is read again before each test, so values stored by one test never reach
        // another.
        parameters = new TestScriptParameters("functions/functions.test");
    }

    private String generate(String name, Map<String, String> values) {
        return parameters.get(name).getValue(values);
    }

    // as the executor does with a received message: match the body, capture the parameters, check them
    private void receive(String name, String value, Map<String, String> values) throws TestScriptDefException {
        Map<String, String> captured = new HashMap<>();
        // The brackets put literal text on both sides of the placeholder, so the whole received
        // value must match the parameter and nothing more.
        new Value("Body", "[${" + name + "}]", parameters.getTestScriptDef()).match("[" + value + "]", captured);
        // This throws an AssertionError when a captured value contradicts the given ones, and
        // fills values with parameters not yet known; stringToHex reads orderId back out of it.
        parameters.checkAndStoreParams(captured, values);
    }

    private static Map<String, String> values(String... namesAndValues) {
        Map<String, String> values = new HashMap<>();
        // The arguments are taken as name/value pairs, so values("pan", "4111111111111111") gives
        // {pan=4111111111111111}; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return values;
    }

    @Test
    public void pan() throws Exception {
        String pan = generate("pan", values());
        // The result is 16 digits: the fixed six-digit prefix and then ten more.
        assertTrue(pan, pan.matches("411111\\d{10}"));
        receive("pan", pan, values());
        assertTrue(generate("amex", values()).matches("37\\d{13}"));
        // This value has the right prefix and length, yet the pan check still rejects it.
        assertThrows(AssertionError.class, () -> receive("pan", "4111111111111112", values()));
        // Bad arguments are caught when the function is parsed, as a TestScriptDefException, not
        // later when it is used.
        assertThrows(TestScriptDefException.class, () -> Function.getFunction("pan(4, 25)", parameters.getTestScriptDef()));
    }

    @Test
    public void maskPan() throws Exception {
        Map<String, String> values = values("pan", "4111111111111111");
        // The first six and last four digits are kept and the six between them are masked: 16 = 6
        // + 6 + 4.
        assertEquals("411111******1111", generate("masked", values));
        receive("masked", "411111******1111", values);
        // The received mask ends in 2, but the stored pan ends in 1.
        assertThrows(AssertionError.class, () -> receive("masked", "411111******1112", values("pan", "4111111111111111")));
    }

    @Test
    public void now() throws Exception {
        String date = generate("date", values());
        assertTrue(date, date.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}"));
        receive("date", date, values());
        // 86400000 ms is 24 hours, so this is the same clock time one day earlier, and it must be
        // rejected. An impossible date (month 13, day 45) must be rejected too.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() - 86400000L));
        assertThrows(AssertionError.class, () -> receive("date", yesterday, values()));
        assertThrows(AssertionError.class, () -> receive("date", "2024-13-45T00:00:00", values()));
    }

    @Test
    public void timestamp() throws Exception {
        long timestamp = Long.parseLong(generate("ts", values()));
        // The value is in milliseconds and must lie within one second of now.
        assertTrue(Math.abs(System.currentTimeMillis() - timestamp) < 1000);
        receive("ts", Long.toString(timestamp), values());
        // 1000000000000 ms is far from the current time, so it is rejected.
        assertThrows(AssertionError.class, () -> receive("ts", "1000000000000", values()));
    }

    @Test
    public void stringToHex() throws Exception {
        // Generating fills orderId into the script's template and gives the uppercase hex of the
        // result. Receiving works backwards and recovers orderId 87654321 from the hex.
        assertEquals("6F72646572203132333435363738", generate("hex", values("orderId", "12345678")));
        Map<String, String> values = values();
        receive("hex", "6F72646572203837363534333231", values);
        assertEquals("87654321", values.get("orderId"));
        // Hex whose text does not fit the template fails to match.
        assertThrows(AssertionError.class, () -> receive("hex", "6F7468657220", values()));
    }

    @Test
    public void urlEncode() throws Exception {
        // Generation encodes a space as +, but the received form with %20 is accepted as well, and
        // orderId is still captured.
        assertEquals("order%3D12345678%26note%3Da+b", generate("query", values("orderId", "12345678")));
        Map<String, String> values = values();
        receive("query", "order%3D87654321%26note%3Da%20b", values);
        assertEquals("87654321", values.get("orderId"));
    }

    @Test
    public void signAndVerify() throws Exception {
        Map<String, String> values = values("orderId", "12345678", "amount", "10.50");
        // The signature covers orderId and amount. Both sig and check accept it when the same
        // values are given, and check rejects it once the amount changes from 10.50 to 10.51.
        String signature = generate("sig", values);
        receive("sig", signature, values("orderId", "12345678", "amount", "10.50"));
        receive("check", signature, values("orderId", "12345678", "amount", "10.50"));
        assertThrows(AssertionError.class, () -> receive("check", signature, values("orderId", "12345678", "amount", "10.51")));
    }
}
