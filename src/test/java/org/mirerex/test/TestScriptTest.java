/*
 * Exercises test-script pieces against one HTTP participant whose first message type is a request:
 * parameter values generated from regular expressions, request declarations matched against raw
 * HTTP requests wrapped in protobuf, and a TestScriptExecutor fed scripts and incoming messages by
 * hand. script() turns one declaration into a one-message TestScriptDef, and request() builds a
 * matching raw request with a form body.
 */
package org.mirerex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.protobuf.ByteString;

import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;
import org.mirerex.proto.HttpServerConnectorProtocol;
import org.mirerex.test.participants.http.HttpRequestMessageDef;
import org.mirerex.test.participants.http.HttpResponseMessageDef;
import org.mirerex.util.WorkerGroup;

// The pieces of a test script: parameters, HTTP declarations matched against requests, the executor in load mode
public class TestScriptTest {
    private final Participant bank = new ParticipantImpl<>(HttpRequestMessageDef.class, HttpResponseMessageDef.class, null, true);

    private TestScriptDef script(String declaration) throws TestScriptDefException {
        // The declaration text also serves as the script's name.
        TestScriptDef testScriptDef = new TestScriptDef(declaration);
        MessageDef messageDef = bank.newMessageDef(true);
        messageDef.init(testScriptDef, 0, true, bank, null, declaration, new HashSet<>());
        testScriptDef.messages.add(messageDef);
        return testScriptDef;
    }

    private static HttpServerConnectorProtocol.Request request(String requestLine, String form) {
        // Content-Length uses form.length(), the character count, which equals the byte count only
        // for ASCII forms such as those used here.
        return HttpServerConnectorProtocol.Request.newBuilder().setData(ByteString.copyFromUtf8(requestLine + " HTTP/1.1\r\n"
                + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length() + "\r\n\r\n" + form)).build();
    }

    @Test
    public void parameterWithQuotedSections() throws Exception {
        // Text inside \Q...\E is taken literally, so the generated value joins ab, the hyphen and
        // cd.
        assertEquals("ab-cd", new ParameterDef(new TestScriptDef("test"), "range", "\\Qab\\E-\\Qcd\\E").getValue(new HashMap<>()));
    }

    @Test
    public void queryParameterWithoutValue() throws Exception {
        MessageDef messageDef = script("GET /search?all&q=1").messages.get(0);
        messageDef.match(request("GET /search?all&q=1", ""));
        // A query key written without = is matched as it stands, so all=no in the request is a
        // mismatch and match raises AssertionError.
        assertThrows(AssertionError.class, () -> messageDef.match(request("GET /search?all=no&q=1", "")));
    }

    @Test
    public void formEndingWithBlankLine() throws Exception {
        MessageDef messageDef =
                script("POST /authorize\nContent-Type: application/x-www-form-urlencoded\n\norder=42\n").messages.get(0);
        // The trailing newline after order=42 in the declaration must not demand one in the body.
        messageDef.match(request("POST /authorize", "order=42"));
    }

    @Test
    public void secondMessageForOneWaitingScriptIsUnexpected() throws Throwable {
        TestScript authorize = new TestScript(script("GET /authorize"));
        TestScriptExecutor executor = new TestScriptExecutor(new WorkerGroup("Test"), false);
        try {
            // Both scripts are queued before the first run takes them in.
            executor.getTestScriptQueue().putNow(authorize);
            executor.getTestScriptQueue().putNow(new TestScript(script("GET /settle")));
            executor.run();
            for (int i = 0; i < 2; i++) {
                // Two identical GET /authorize requests arrive while the scripts wait on
                // /authorize and /settle.
                executor.getIncomingMessageQueue().putNow(new Message(bank, request("GET /authorize", ""), null, null, 0));
            }
            executor.run();
            authorize.waitForComplete();
            // The run must end with authorize complete and no error counted.
            assertEquals(0, executor.getErrorCount());
        } finally {
            // The executor is stopped even when an assertion fails.
            executor.onStop();
        }
    }
}
