/*
 * Starts a JDK HttpServer on a free loopback port that answers POST /authorize with JSON, then
 * sends a BankRequest to it through Flow.sendAndReceive and BankProtocol. The DB_OPERATIONS row
 * stores BankProtocol's encrypted config, whose url points at that port. The server returns a hash
 * of the form it received, so the test checks the exact body the connector sent.
 */
package org.mirerex.test.app;

import static com.ninja_squad.dbsetup.Operations.insertInto;
import static org.junit.Assert.assertEquals;

import com.ninja_squad.dbsetup.operation.Operation;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mirerex.Flow;
import org.mirerex.SuspendExecution;
import org.mirerex.test.FlowTests;

// The app's real HTTP client connector calls a bank listening on loopback
@RunWith(FlowTests.Integration.class)
public class BankIntegrationTest {
    /**
     * freePort binds port 0 so the OS picks an unused port, then closes the socket and returns the
     * number. This field is declared before DB_OPERATIONS, so it is already set when DB_OPERATIONS
     * embeds it in the url.
     */
    private static final int BANK_PORT = freePort();
    public static final Operation DB_OPERATIONS = insertInto("FR_PROTOCOL_CONFIG")
            .columns("ID", "PROTOCOL_CLASS", "CONFIG", "LMK")
            .values(1L, BankProtocol.class.getName(),
                    FlowTests.encrypt(Collections.singletonMap("url", "http://127.0.0.1:" + BANK_PORT)), 0)
            .build();
    private static HttpServer bank;

    @BeforeClass
    public static void startBank() throws IOException {
        bank = HttpServer.create(new InetSocketAddress("127.0.0.1", BANK_PORT), 0);
        bank.createContext("/authorize", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // ref is the hashCode of the raw form text, so any change in parameter order, names or
            // encoding gives a different ref.
            byte[] reply = ("{\"result\":\"APPROVED\",\"ref\":\"" + form.hashCode() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // A known length makes the reply go out with a fixed Content-Length.
            exchange.sendResponseHeaders(200, reply.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        bank.start();
    }

    @AfterClass
    public static void stopBank() {
        bank.stop(0);
    }

    @Test
    public void bankAuthorizesOverHttp() throws Exception, SuspendExecution {
        BankResponse response = Flow.sendAndReceive(BankProtocol.class, new BankRequest("00000042", "1.00"));
        assertEquals("APPROVED", response.result);
        // order comes before amount, matching the order in which BankProtocol adds the post
        // parameters.
        assertEquals(String.valueOf("order=00000042&amount=1.00".hashCode()), response.ref);
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
