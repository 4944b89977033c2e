/*
 * Checks that a flow's outbound HTTP call goes out with real values but is journaled with card
 * number, token and key masked. VaultProtocol builds a POST with the card number and key in the
 * query and an XML body, and reads the token from a response header. TokenizeFlow calls it and
 * reports the token or the exception through the static results queue. A com.sun HttpServer on an
 * ephemeral loopback port records each request in received and answers with the token. The test
 * then unpacks the journaled request and response from the database and compares their text and
 * body with masked forms.
 */
package org.mirerex.impl.standalone;

import static org.junit.Assert.*;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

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
import org.mirerex.protocol.MessageType;
import org.mirerex.protocol.Participant;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.protocol.Resource;
import org.mirerex.protocol.http.HttpMethod;
import org.mirerex.protocol.http.client.HttpClientProtocol;
import org.mirerex.protocol.http.client.HttpClientRequest;
import org.mirerex.protocol.http.client.HttpClientResponse;
import org.mirerex.protocol.http.client.HttpRequestBuilder;
import org.mirerex.protocol.http.client.HttpResponseParser;
import org.mirerex.protocol.mask.Mask;
import org.mirerex.protocol.mask.Masked;
import org.mirerex.protocol.mask.MaskedString;
import org.mirerex.protocol.mask.MaskedXmlBuilder;
import org.mirerex.util.Compression;
import org.mirerex.util.Config;
import org.mirerex.util.SupplierEx;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The message journal: a flow's request and its response land in FR_MESSAGE / FR_MESSAGE_DATA with the card
 * number, the token and the API key masked in the text and in the body
 */
@RunWith(InstrumentedRunner.class)
public class StandaloneMessageJournalTest {
    /**
     * Static because the engine creates TokenizeFlow from its class; it carries the token or the
     * ProtocolException back to the test.
     */
    static final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * Sixteen digits, so every masked form of it in the assertions is sixteen asterisks; TOKEN has
     * ten characters, hence ten asterisks in the response checks.
     */
    static final String PAN = "4111111111111111";
    static final String TOKEN = "TOK-987654";
    static final String API_KEY = "SECRET-KEY";

    /**
     * This id is what awaitJournaled filters fr_message on and what the fr_message_type check
     * expects, alongside 9302 for the response.
     */
    @MessageType(id = 9301, title = "Tokenize request")
    public static class TokenizeRequest implements Serializable {
        /**
         * The journaled JSON shows pan as asterisks of the same length, while holder, without the
         * annotation, stays readable.
         */
        @Masked
        public final String pan;
        public final String holder;
        /**
         * The MaskedString carries its own replacement: the journal shows "****" for the
         * ten-character key in the JSON and in the query.
         */
        public final MaskedString key = new MaskedString(API_KEY, "****");

        public TokenizeRequest(String pan, String holder) {
            this.pan = pan;
            this.holder = holder;
        }
    }

    @MessageType(id = 9302, title = "Tokenize response")
    public static class TokenizeResponse implements Serializable {
        /**
         * Masked in the journaled response text, although the flow itself receives the real token.
         */
        @Masked
        public final String token;

        public TokenizeResponse(String token) {
            this.token = token;
        }
    }

    /**
     * {@code POST <url>/tokenize?pan=..&key=..} with the card as XML; the token comes back in a header
     */
    @Participant(id = 9300, title = "Card vault")
    public static class VaultProtocol extends HttpClientProtocol<TokenizeRequest, TokenizeResponse> {
        @Override
        public SupplierEx<? extends HttpResponseParser<TokenizeResponse>, ?> getParserSupplier() {
            // Each call of the supplier yields a new parser; it reads only the X-Token header and
            // ignores the "ok" body.
            return () -> new HttpResponseParser<TokenizeResponse>() {
                @Override
                protected TokenizeResponse handleHttpResponse(HttpClientResponse response) {
                    return new TokenizeResponse(response.getHeader("X-Token"));
                }
            };
        }

        @Override
        public SupplierEx<? extends HttpRequestBuilder<TokenizeRequest, ? extends Resource<?, TokenizeRequest>>, ?> getBuilderSupplier() {
            return () -> new HttpRequestBuilder<TokenizeRequest, Resource<?, TokenizeRequest>>() {
                // Marks the XPath /card/pan for masking in the built XML; one builder instance
                // holds it and reuses it for each request.
                private final MaskedXmlBuilder xml = new MaskedXmlBuilder().addMask("/card/pan", Mask.class).threadSafe();

                @Override
                protected void buildHttpRequest(TokenizeRequest message, IdentityHashMap<String, Mask> valueMasks,
                                                HttpClientRequest request, Resource<?, TokenizeRequest> resource) {
                    try {
                        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                        Element card = document.createElement("card");
                        document.appendChild(card);
                        card.appendChild(document.createElement("pan")).setTextContent(message.pan);
                        card.appendChild(document.createElement("holder")).setTextContent(message.holder);
                        request.setMethod(HttpMethod.POST);
                        request.setPath("/tokenize");
                        // The real pan is sent in the query string; the journaled request line
                        // must still show it masked, as the test asserts.
                        request.addQueryParameter("pan", message.pan);
                        // The MaskedString itself is passed, so the real key is sent while the
                        // journal records its "****" replacement.
                        request.addQueryParameter("key", message.key);
                        // The document holds the real pan, which the vault receives; the journaled
                        // body shows the /card/pan element masked.
                        request.setContent(xml.build(document, StandardCharsets.UTF_8), "application/xml");
                    } catch (Exception e) {
                        // Wraps the checked XML parser and builder exceptions, which
                        // buildHttpRequest may not throw.
                        throw new IllegalStateException(e);
                    }
                }
            };
        }
    }

    public static class TokenizeFlow extends Flow<String> {
        @Override
        public void process(String pan) throws SuspendExecution {
            try {
                results.add(Flow.sendAndReceive(VaultProtocol.class, new TokenizeRequest(pan, "JOHN DOE")).token);
            } catch (ProtocolException e) {
                results.add(e);
            }
        }
    }

    private JdbcConnectionPool pool;
    private HttpServer vault;
    /**
     * An instance field, unlike results, because only this instance's vault handler fills it.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        TestCrypto.start();
        pool = JdbcConnectionPool.create("jdbc:h2:mem:journal;DB_CLOSE_DELAY=-1", "sa", "");
        vault = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        vault.createContext("/tokenize", exchange -> {
            // Joins query and body into one string, so a single contains() check can look at both.
            received.add(exchange.getRequestURI().getQuery() + " " +
                    new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8));
            exchange.getResponseHeaders().add("X-Token", TOKEN);
            // Length 2 matches the two bytes of "ok" written below.
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("ok".getBytes(StandardCharsets.UTF_8));
            }
        });
        vault.start();
        results.clear();
    }

    @After
    public void tearDown() throws Exception {
        if (MireRex.isActive()) {
            MireRex.getInstance().stop();
        }
        vault.stop(0);
        Crypto.stop();
        try (Connection connection = pool.getConnection()) {
            connection.createStatement().execute("DROP ALL OBJECTS");
        }
        pool.dispose();
    }

    @Test
    public void requestAndResponseAreJournaledMasked() throws Exception {
        MireRex.start(new H2Database(pool, Database.LiquibaseRunMethod.AUTO)).configureProtocol(VaultProtocol.class,
                new Config().put("url", "http://127.0.0.1:" + vault.getAddress().getPort()));
        MireRex.getInstance().startFlow(TokenizeFlow.class, PAN);
        // The flow gets the unmasked token, so masking applies to the journal only.
        assertEquals(TOKEN, results.poll(10, TimeUnit.SECONDS));
        // The handler ran before the response that carried TOKEN was sent, so a short wait
        // suffices here.
        String sent = received.poll(1, TimeUnit.SECONDS);
        // The wire copy is unmasked: the real pan in the query and the XML, the real key in the
        // query.
        assertTrue(sent, sent.contains("pan=" + PAN) && sent.contains("key=" + API_KEY) && sent.contains("<pan>" + PAN + "</pan>"));

        // false selects the outgoing request, as opposed to the incoming response read below.
        String[] request = awaitJournaled(9301, false);
        // The text is the request object as JSON in field order: the pan becomes sixteen
        // asterisks, the key its own "****".
        assertEquals("{\"pan\":\"****************\",\"holder\":\"JOHN DOE\",\"key\":\"****\"}", request[0]);
        // The body is the raw HTTP request as sent, with the query values replaced by their masks.
        assertTrue(request[1], request[1].startsWith("POST /tokenize?pan=****************&key=**** HTTP/1.1\r\n"));
        assertTrue(request[1], request[1].contains("<pan>****************</pan><holder>JOHN DOE</holder>"));
        // Neither secret may appear anywhere in the journaled request.
        assertFalse(request[1], request[1].contains(PAN) || request[1].contains(API_KEY));

        String[] response = awaitJournaled(9302, true);
        // The ten-character TOKEN becomes ten asterisks in the response JSON.
        assertEquals("{\"token\":\"**********\"}", response[0]);
        assertTrue(response[1], response[1].startsWith("HTTP/1.1 200 OK\r\n"));
        // In the raw HTTP response the X-Token header value is masked the same way.
        assertTrue(response[1], response[1].contains("**********") && !response[1].contains(TOKEN));

        // Both message types are registered with the title given in @Participant on VaultProtocol.
        try (Connection connection = pool.getConnection();
             ResultSet rs = connection.createStatement().executeQuery(
                     "select id, participant_title from fr_message_type where id in (9301, 9302) order by id")) {
            for (int id : new int[]{9301, 9302}) {
                assertTrue(rs.next());
                assertEquals(id, rs.getInt(1));
                assertEquals("Card vault", rs.getString(2));
            }
        }
    }

    /** Text and body of the one journaled message of the type, read back from its FR_MESSAGE_DATA pack */
    private String[] awaitJournaled(int messageTypeId, boolean incoming) throws Exception {
        // The journal row may not be written yet when the flow's result arrives, so this polls
        // every 50 ms; the assertion at the end fails the test once 10 s have passed.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            try (Connection connection = pool.getConnection();
                 PreparedStatement ps = connection.prepareStatement(
                         "select m.text_offset, m.text_size, m.body_offset, m.body_size, d.bytes, d.raw_size, d.alg " +
                         "from fr_message m join fr_message_data d on d.id = m.message_data_id " +
                         "where m.message_type_id = ? and m.incoming = ?")) {
                ps.setInt(1, messageTypeId);
                ps.setBoolean(2, incoming);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    // The pack is stored compressed, with alg selecting the decompression and
                    // raw_size giving the unpacked length; text and body are offset and size
                    // ranges inside it, e.g. offset 0 and size 40 cover bytes 0 to 39.
                    byte[] data = Compression.forAlg(rs.getByte(7)).unpack(rs.getBytes(5), rs.getInt(6));
                    String[] result = {
                            new String(Arrays.copyOfRange(data, rs.getInt(1), rs.getInt(1) + rs.getInt(2)), StandardCharsets.UTF_8),
                            new String(Arrays.copyOfRange(data, rs.getInt(3), rs.getInt(3) + rs.getInt(4)), StandardCharsets.UTF_8)};
                    // Exactly one message of this type and direction may exist.
                    assertFalse(rs.next());
                    return result;
                }
            }
            assertTrue("message type " + messageTypeId + " not journaled", System.currentTimeMillis() < end);
        }
    }
}
