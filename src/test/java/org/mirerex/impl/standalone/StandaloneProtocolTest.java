/*
 * Runs the test application's shop and bank protocols on a standalone engine backed by an
 * in-memory H2 pool. setUp starts a com.sun HttpServer standing in for the bank, which answers
 * every /authorize with an approval carrying ref R1, and picks a free port for the shop. Each test
 * seeds fr_protocol_config with the shop's encrypted port before starting, because the start
 * helper configures only the bank. Requests reach the shop through HttpURLConnection, and the
 * tests compare the replies as "status body" strings.
 */
package org.mirerex.impl.standalone;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.google.common.io.ByteStreams;
import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mirerex.Database;
import org.mirerex.InstrumentedRunner;
import org.mirerex.MireRex;
import org.mirerex.TestCrypto;
import org.mirerex.impl.crypto.Crypto;
import org.mirerex.impl.persistence.databases.H2Database;
import org.mirerex.test.app.BankProtocol;
import org.mirerex.test.app.ShopProtocol;
import org.mirerex.util.Config;

/**
 * The test application's protocols on the standalone start: the shop's port comes from FR_PROTOCOL_CONFIG,
 * the bank's url from configureProtocol
 */
@RunWith(InstrumentedRunner.class)
public class StandaloneProtocolTest {
    private JdbcConnectionPool pool;
    private HttpServer bank;
    private int shopPort;

    @Before
    public void setUp() throws Exception {
        TestCrypto.start();
        pool = JdbcConnectionPool.create("jdbc:h2:mem:protocols;DB_CLOSE_DELAY=-1", "sa", "");
        bank = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bank.createContext("/authorize", exchange -> {
            // A fixed reply whatever the request, so every payment reports ref R1.
            byte[] reply = "{\"result\":\"APPROVED\",\"ref\":\"R1\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        bank.start();
        // Bound and released at once; only the number is kept, and the shop binds it once its
        // configuration row is read.
        try (ServerSocket socket = new ServerSocket(0)) {
            shopPort = socket.getLocalPort();
        }
    }

    @After
    public void tearDown() throws Exception {
        if (MireRex.isActive()) {
            MireRex.getInstance().stop();
        }
        bank.stop(0);
        Crypto.stop();
        try (Connection connection = pool.getConnection()) {
            connection.createStatement().execute("DROP ALL OBJECTS");
        }
        pool.dispose();
    }

    private MireRex start(Database database) throws Exception {
        MireRex mireRex = MireRex.start(database);
        // Set after every start, including the restart; the shop's port comes from the seeded
        // table row instead.
        mireRex.configureProtocol(BankProtocol.class, new Config().put("url", "http://127.0.0.1:" + bank.getAddress().getPort()));
        return mireRex;
    }

    private String pay(String orderId) throws Exception {
        return request("/orders", "orderId=" + orderId + "&amount=1.00");
    }

    private String request(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + shopPort + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        int status = connection.getResponseCode();
        // getInputStream throws for statuses of 400 and above, so the error stream is read for
        // those, giving e.g. "400 bad request".
        return status + " " + new String(ByteStreams.toByteArray(status < 400 ? connection.getInputStream() : connection.getErrorStream()), StandardCharsets.UTF_8);
    }

    @Test
    public void requestStartsFlowThatCallsOutAndRepliesAgainAfterRestart() throws Exception {
        Database database = new H2Database(pool, Database.LiquibaseRunMethod.AUTO);
        // Inserted before start so the engine finds it while starting; the config JSON is
        // encrypted under the current LMK, whose number is stored beside it.
        try (Connection connection = pool.getConnection();
             PreparedStatement ps = connection.prepareStatement("insert into fr_protocol_config (id, protocol_class, config, lmk) values (1, ?, ?, ?)")) {
            ps.setString(1, ShopProtocol.class.getName());
            ps.setBytes(2, Crypto.encrypt("{\"port\":" + shopPort + "}"));
            ps.setInt(3, Crypto.getCurrentLmk());
            ps.executeUpdate();
        }
        MireRex mireRex = start(database);
        assertEquals("200 PAID ORD-1 R1", pay("ORD-1"));
        // /refunds answers 400 with the body "bad request" for this input.
        assertEquals("400 bad request", request("/refunds", "orderId=ORD-2"));
        mireRex.stop();

        // A fresh H2Database over the same pool reads the shop's row again, so the shop comes back
        // on the same port.
        start(new H2Database(pool, Database.LiquibaseRunMethod.AUTO));
        assertEquals("200 PAID ORD-3 R1", pay("ORD-3"));
        try (Connection connection = pool.getConnection();
             ResultSet rs = connection.createStatement().executeQuery("select count(*) from fr_message where incoming = true")) {
            rs.next();
            // Only a lower bound is checked, counting incoming messages journaled across both
            // runs.
            assertTrue(rs.getInt(1) >= 4);
        }
    }

    @Test
    public void protocolConfigOfAMissingClassLeavesTheOthersConfigured() throws Exception {
        Database database = new H2Database(pool, Database.LiquibaseRunMethod.AUTO);
        try (Connection connection = pool.getConnection();
             PreparedStatement ps = connection.prepareStatement("insert into fr_protocol_config (id, protocol_class, config, lmk) values (?, ?, ?, ?)")) {
            int id = 0;
            // The first row names a class that does not exist; the shop's row after it must still
            // be applied.
            for (String protocolClass : new String[]{"org.mirerex.test.app.RemovedProtocol", ShopProtocol.class.getName()}) {
                ps.setInt(1, ++id);
                ps.setString(2, protocolClass);
                ps.setBytes(3, Crypto.encrypt("{\"port\":" + shopPort + "}"));
                ps.setInt(4, Crypto.getCurrentLmk());
                ps.executeUpdate();
            }
        }
        start(database);
        // A paid order shows the shop came up on its port despite the failing first row.
        assertEquals("200 PAID ORD-1 R1", pay("ORD-1"));
    }
}
