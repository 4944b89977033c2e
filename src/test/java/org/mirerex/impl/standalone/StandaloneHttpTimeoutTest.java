/*
 * Exercises the engine's timeout paths against an in-memory H2 pool and a loopback socket that
 * accepts connections but never replies. Each test starts the engine and sets BankProtocol's url
 * and responseTimeout. It then either drives the shop over HTTP or starts CallBankFlow, which puts
 * whatever sendAndReceive returns or throws into the static results queue that the test polls.
 * setUp clears that queue and opens the silent socket; tearDown stops any active engine, closes
 * the socket, stops crypto and drops all H2 objects.
 */
package org.mirerex.impl.standalone;

import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mirerex.Database;
import org.mirerex.Flow;
import org.mirerex.InstrumentedRunner;
import org.mirerex.MireRex;
import org.mirerex.SuspendExecution;
import org.mirerex.TestCrypto;
import org.mirerex.impl.crypto.Crypto;
import org.mirerex.impl.persistence.databases.H2Database;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.protocol.ProtocolTimeoutException;
import org.mirerex.test.app.BankProtocol;
import org.mirerex.test.app.BankRequest;
import org.mirerex.test.app.ShopProtocol;
import org.mirerex.util.Config;

/**
 * Timeouts on the standalone start: the shop's HTTP server answers 504 when the flow is late, a flow's
 * Flow.sendAndReceive to the bank fails on a refused connection and times out on a silent one, and the
 * ClientDispatcher's DispatchMap item that times the call out survives a restart
 */
@RunWith(InstrumentedRunner.class)
public class StandaloneHttpTimeoutTest {
    /**
     * Static because the engine instantiates the flow from its class, so this queue is the only
     * path from a flow back to the test.
     */
    static final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    public static class CallBankFlow extends Flow<String> {
        @Override
        public void process(String orderId) throws SuspendExecution {
            try {
                // On success the response is added, on ProtocolException the exception, so each
                // started flow is expected to yield one element for the test to poll.
                results.add(Flow.sendAndReceive(BankProtocol.class, new BankRequest(orderId, "1.00")));
            } catch (ProtocolException e) {
                results.add(e);
            }
        }
    }

    private JdbcConnectionPool pool;
    private ServerSocket silent;

    @Before
    public void setUp() throws Exception {
        TestCrypto.start();
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while no connection is open,
        // so its schema and journal survive an engine stop and restart within one test.
        pool = JdbcConnectionPool.create("jdbc:h2:mem:timeouts;DB_CLOSE_DELAY=-1", "sa", "");
        // accepts connections (the backlog does) but never answers
        silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The queue is static and would otherwise still hold results from an earlier test.
        results.clear();
    }

    @After
    public void tearDown() throws Exception {
        // A test may have stopped the engine already, or failed before starting it.
        if (MireRex.isActive()) {
            MireRex.getInstance().stop();
        }
        silent.close();
        Crypto.stop();
        try (Connection connection = pool.getConnection()) {
            // The named database outlives the pool's connections, so without this drop its tables
            // would carry over to the next test.
            connection.createStatement().execute("DROP ALL OBJECTS");
        }
        pool.dispose();
    }

    private MireRex start() throws Exception {
        return MireRex.start(new H2Database(pool, Database.LiquibaseRunMethod.AUTO));
    }

    private void configureBank(String url, int responseTimeout) throws Exception {
        // Called again after each start in pendingCallTimesOutAfterRestart; the tests pair 300
        // with sub-5 s expectations and 2000 with an elapsed time of at least 2000 ms.
        MireRex.getInstance().configureProtocol(BankProtocol.class,
                new Config().put("url", url).put("responseTimeout", responseTimeout));
    }

    private String silentUrl() {
        return "http://127.0.0.1:" + silent.getLocalPort();
    }

    /**
     * Binds an ephemeral port and closes it at once, keeping only the number: the shop binds it
     * later, and as a bank url it refuses connections.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void lateFlowGetsGatewayTimeout() throws Exception {
        int shopPort = freePort();
        // The shop gives up after 300 while the bank waits up to 60000 on the silent socket, so
        // only the shop's own limit can produce the 504.
        start().configureProtocol(ShopProtocol.class, new Config().put("port", shopPort).put("responseTimeout", 300));
        configureBank(silentUrl(), 60000);

        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + shopPort + "/orders").openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write("orderId=ORD-1&amount=1.00".getBytes(StandardCharsets.UTF_8));
        long started = System.currentTimeMillis();
        // getResponseCode blocks until the shop answers; the 5000 ms bound shows the 504 came from
        // the 300 limit and not from the bank's 60000.
        assertEquals(504, connection.getResponseCode());
        assertTrue(System.currentTimeMillis() - started < 5000);
    }

    @Test
    public void sendAndReceiveFailsOnRefusedConnectionAndTimesOutOnSilentPeer() throws Exception {
        start();
        // Nothing listens on the port freePort returned, so the connection is refused and the call
        // fails before any byte is written.
        configureBank("http://127.0.0.1:" + freePort(), 60000);
        MireRex.getInstance().startFlow(CallBankFlow.class, "ORD-1");
        Object refused = results.poll(10, TimeUnit.SECONDS);
        // A refused connection must be a plain ProtocolException, not the timeout subclass
        // expected for ORD-2 below.
        assertTrue(String.valueOf(refused), refused instanceof ProtocolException && !(refused instanceof ProtocolTimeoutException));
        assertTrue(((ProtocolException) refused).wasThrownBeforeDataSent());

        // The same protocol is reconfigured on the running engine: the silent socket accepts, so
        // only the 300 timeout can end the call.
        configureBank(silentUrl(), 300);
        MireRex.getInstance().startFlow(CallBankFlow.class, "ORD-2");
        assertTrue(results.poll(10, TimeUnit.SECONDS) instanceof ProtocolTimeoutException);
    }

    @Test
    public void pendingCallTimesOutAfterRestart() throws Exception {
        start();
        configureBank(silentUrl(), 2000);
        long started = System.currentTimeMillis();
        MireRex.getInstance().startFlow(CallBankFlow.class, "ORD-1");
        // the request goes out once the journal record with the DispatchMap item is persisted
        silent.setSoTimeout(10000);
        try (Socket peer = silent.accept()) {
            // read returns the first request byte; a value above zero also rules out -1 for a
            // stream closed without data.
            assertTrue(peer.getInputStream().read() > 0);
            // stopped while the peer still holds the connection, so that no close of it fails the call first
            MireRex.getInstance().stop();
        }
        // Stopping must leave the call pending: neither a response nor an exception has been
        // reported.
        assertTrue(results.isEmpty());

        // The new engine runs on the same H2 database and so finds the flow and its journaled call
        // again.
        start();
        configureBank(silentUrl(), 2000);
        // The timeout now comes from the restored DispatchMap item, as nothing ever answers on the
        // silent socket.
        assertTrue(results.poll(10, TimeUnit.SECONDS) instanceof ProtocolTimeoutException);
        // started was taken before the first start, so the restored timeout must not fire before
        // the configured 2000 has passed since the original call.
        assertTrue(System.currentTimeMillis() - started >= 2000);
    }
}
