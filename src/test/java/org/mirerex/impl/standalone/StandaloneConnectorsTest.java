package org.mirerex.impl.standalone;

import static org.junit.Assert.*;

import com.google.protobuf.ByteString;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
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
import org.mirerex.Suspension;
import org.mirerex.impl.crypto.Crypto;
import org.mirerex.impl.persistence.databases.H2Database;
import org.mirerex.proto.AmqpConnectorProtocol;
import org.mirerex.proto.FileConnectorProtocol;
import org.mirerex.protocol.BuildResult;
import org.mirerex.protocol.Builder;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.Dispatcher;
import org.mirerex.protocol.MessageType;
import org.mirerex.protocol.ParseResult;
import org.mirerex.protocol.Parser;
import org.mirerex.protocol.Participant;
import org.mirerex.protocol.Protocol;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.protocol.Resource;
import org.mirerex.protocol.amqp.AmqpConnector;
import org.mirerex.protocol.base.SyncClientProtocol;
import org.mirerex.protocol.file.FileConnector;
import org.mirerex.util.Config;
import org.mirerex.util.Flake;
import org.mirerex.util.SupplierEx;

/**
 * AMQP and file connectors behind protocols on the standalone start. The AMQP test needs the RabbitMQ broker
 * that .ci/run starts on localhost:5672 (user guest)
 */
@RunWith(InstrumentedRunner.class)
public class StandaloneConnectorsTest {
    static final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    @MessageType(id = 9201, title = "Broker text")
    public static class BrokerText implements Serializable {
        public final String text;

        public BrokerText(String text) {
            this.text = text;
        }
    }

    /** Consumes from incomingExchange into UpperCaseFlow, publishes what flows send to outgoingExchange */
    @Participant(id = 9200, title = "Broker")
    public static class BrokerProtocol
            extends Protocol<BrokerText, BrokerText, AmqpConnectorProtocol.Message, AmqpConnectorProtocol.Message, Void> {
        @Override
        public Class<AmqpConnector> getConnectorClass() {
            return AmqpConnector.class;
        }

        @Override
        public SupplierEx<? extends Parser<AmqpConnectorProtocol.Message, BrokerText, Void>, ?> getParserSupplier() {
            return () -> new Parser<AmqpConnectorProtocol.Message, BrokerText, Void>() {
                @Override
                public byte[] getRawData(AmqpConnectorProtocol.Message message) {
                    return message.getData().toByteArray();
                }

                @Override
                public ParseResult<BrokerText, Void> parse(AmqpConnectorProtocol.Message message) {
                    return new ParseResult<>(new BrokerText(message.getData().toStringUtf8()), null, null, null, getRawData(message));
                }
            };
        }

        @Override
        public SupplierEx<? extends Builder<BrokerText, AmqpConnectorProtocol.Message, Void, ? extends Resource<?, BrokerText>>, ?> getBuilderSupplier() {
            return () -> new Builder<BrokerText, AmqpConnectorProtocol.Message, Void, Resource<?, BrokerText>>() {
                @Override
                public BuildResult<AmqpConnectorProtocol.Message> build(BrokerText message, Resource<?, BrokerText> resource, Void context) {
                    ByteString data = ByteString.copyFromUtf8(message.text);
                    return new BuildResult<>(AmqpConnectorProtocol.Message.newBuilder().setData(data).build(), null, data.toByteArray());
                }
            };
        }

        @Override
        public SupplierEx<? extends Dispatcher<BrokerText, BrokerText>, ?> getDispatcherSupplier() {
            return () -> new Dispatcher<BrokerText, BrokerText>() {
                @Override
                public InAction dispatchIn(BrokerText message, Correlation correlation) {
                    return new InAction.StartFlow(new Flow.Id(), UpperCaseFlow.class, message);
                }

                @Override
                public InAction dispatchIn(ProtocolException error, Correlation correlation) {
                    return null;
                }

                @Override
                public OutAction dispatchOut(BrokerText message, Flow.Id flowId, Suspension suspension) {
                    return new OutAction.SendMessage(flowId, newCorrelation(), message);
                }
            };
        }

        @Override
        public boolean restrainsIncoming() {
            return false;
        }

        @Override
        public boolean restrainsOutgoing() {
            return false;
        }
    }

    public static class UpperCaseFlow extends Flow<BrokerText> {
        @Override
        public void process(BrokerText message) throws ProtocolException {
            Flow.send(BrokerProtocol.class, new BrokerText(message.text.toUpperCase()));
        }
    }

    @MessageType(id = 9211, title = "File command")
    public static class FileCommand implements Serializable {
        public final String type;
        public final String name;
        public final String data;

        public FileCommand(String type, String name, String data) {
            this.type = type;
            this.name = name;
            this.data = data;
        }
    }

    @MessageType(id = 9212, title = "File result")
    public static class FileResult implements Serializable {
        public final String text;

        public FileResult(String text) {
            this.text = text;
        }
    }

    /** Writes, gets and deletes files in the folder from the config */
    @Participant(id = 9210, title = "Folder")
    public static class FolderProtocol
            extends SyncClientProtocol<FileCommand, FileResult, FileConnectorProtocol.Request, FileConnectorProtocol.Response> {
        @Override
        public Class<FileConnector> getConnectorClass() {
            return FileConnector.class;
        }

        @Override
        public SupplierEx<? extends Parser<FileConnectorProtocol.Response, FileResult, Void>, ?> getParserSupplier() {
            return () -> new Parser<FileConnectorProtocol.Response, FileResult, Void>() {
                @Override
                public byte[] getRawData(FileConnectorProtocol.Response response) {
                    return response.toByteArray();
                }

                @Override
                public ParseResult<FileResult, Void> parse(FileConnectorProtocol.Response response) {
                    String text;
                    switch (response.getType()) {
                        case GET_FILE:
                            FileConnectorProtocol.GetFileResponse get = response.getGetFileResponse();
                            text = get.getFound() ? get.getName() + ":" + get.getData().toStringUtf8() : "none";
                            break;
                        case DELETE_FILE:
                            text = "deleted " + response.getDeleteFileResponse().getDeleted();
                            break;
                        default:
                            text = "wrote " + response.getWriteFileResponse().getName();
                    }
                    return new ParseResult<>(new FileResult(text), null, null, null, getRawData(response));
                }
            };
        }

        @Override
        public SupplierEx<? extends Builder<FileCommand, FileConnectorProtocol.Request, Void, ? extends Resource<?, FileCommand>>, ?> getBuilderSupplier() {
            return () -> new Builder<FileCommand, FileConnectorProtocol.Request, Void, Resource<?, FileCommand>>() {
                @Override
                public BuildResult<FileConnectorProtocol.Request> build(FileCommand command, Resource<?, FileCommand> resource, Void context) {
                    FileConnectorProtocol.Request.Builder request = FileConnectorProtocol.Request.newBuilder()
                            .setType(FileConnectorProtocol.Type.valueOf(command.type));
                    if (command.type.equals("DELETE_FILE")) {
                        request.setDeleteFile(FileConnectorProtocol.DeleteFileRequest.newBuilder().setName(command.name));
                    } else if (command.type.equals("WRITE_FILE")) {
                        request.setWriteFile(FileConnectorProtocol.WriteFileRequest.newBuilder()
                                .setName(command.name).setData(ByteString.copyFromUtf8(command.data)));
                    }
                    FileConnectorProtocol.Request built = request.build();
                    return new BuildResult<>(built, null, built.toByteArray());
                }
            };
        }
    }

    public static class FolderFlow extends Flow<String> {
        @Override
        public void process(String message) throws SuspendExecution {
            call(new FileCommand("WRITE_FILE", "b.txt", "B"));
            call(new FileCommand("WRITE_FILE", "a.txt", "A"));
            call(new FileCommand("GET_FILE", null, null));
            call(new FileCommand("DELETE_FILE", "a.txt", null));
            call(new FileCommand("GET_FILE", null, null));
            call(new FileCommand("WRITE_FILE", "../evil.txt", "E"));
        }

        private void call(FileCommand command) throws SuspendExecution {
            try {
                FileResult result = Flow.sendAndReceive(FolderProtocol.class, command);
                results.add(result.text);
            } catch (ProtocolException e) {
                results.add("refused");
            }
        }
    }

    private JdbcConnectionPool pool;

    @Before
    public void setUp() throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put("lmk", "0");
        config.put("provider.1", "org.mirerex.crypto.DefaultCryptoProvider");
        config.put("provider.1.queue", "LMK0");
        config.put("provider.1.key", "00112233445566778899AABBCCDDEEFF");
        Crypto.start(config);
        pool = JdbcConnectionPool.create("jdbc:h2:mem:connectors;DB_CLOSE_DELAY=-1", "sa", "");
        results.clear();
        MireRex.start(new H2Database(pool, Database.LiquibaseRunMethod.AUTO));
    }

    @After
    public void tearDown() throws Exception {
        if (MireRex.isActive()) {
            MireRex.getInstance().stop();
        }
        Crypto.stop();
        try (Connection connection = pool.getConnection()) {
            connection.createStatement().execute("DROP ALL OBJECTS");
        }
        pool.dispose();
    }

    @Test
    public void flowConsumesFromIncomingExchangeAndPublishesToOutgoingExchange() throws Exception {
        String incoming = "mirerex-engine-in-" + Flake.staticNextLong();
        String outgoing = "mirerex-engine-out-" + Flake.staticNextLong();
        com.rabbitmq.client.Connection peer = new ConnectionFactory().newConnection();
        try {
            Channel channel = peer.createChannel();
            channel.exchangeDeclare(outgoing, "fanout", false, true, false, null);
            String queue = channel.queueDeclare().getQueue();
            channel.queueBind(queue, outgoing, "");

            MireRex.getInstance().configureProtocol(BrokerProtocol.class,
                    new Config().put("incomingExchange", incoming).put("outgoingExchange", outgoing));
            // the connector's queue is named like the exchange; publish once it is bound
            for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
                try {
                    peer.createChannel().queueDeclarePassive(incoming); // a missing queue closes the channel
                    break;
                } catch (IOException e) {
                    assertTrue("queue " + incoming + " not declared", System.currentTimeMillis() < end);
                }
            }
            channel.basicPublish(incoming, "", null, "hello".getBytes(StandardCharsets.UTF_8));

            GetResponse delivery;
            for (long end = System.currentTimeMillis() + 10000; (delivery = channel.basicGet(queue, true)) == null; Thread.sleep(50)) {
                assertTrue("nothing published", System.currentTimeMillis() < end);
            }
            assertEquals("HELLO", new String(delivery.getBody(), StandardCharsets.UTF_8));
        } finally {
            peer.close();
        }
    }

    @Test
    public void flowWritesGetsAndDeletesFilesInConfiguredFolder() throws Exception {
        Path parent = Files.createTempDirectory("mirerex-files");
        Path folder = Files.createDirectory(parent.resolve("folder"));
        MireRex.getInstance().configureProtocol(FolderProtocol.class, new Config().put("folder", folder.toString()));
        MireRex.getInstance().startFlow(FolderFlow.class, "go");

        String[] expected = {"wrote b.txt", "wrote a.txt", "a.txt:A", "deleted true", "b.txt:B", "refused"};
        for (String text : expected) {
            assertEquals(text, results.poll(10, TimeUnit.SECONDS));
        }
        String[] left;
        try (var files = Files.list(folder)) {
            left = files.map(p -> p.getFileName().toString()).toArray(String[]::new);
        }
        assertEquals(Arrays.asList("b.txt"), Arrays.asList(left));
        assertFalse(Files.exists(parent.resolve("evil.txt")));
        Files.delete(folder.resolve("b.txt"));
        Files.delete(folder);
        Files.delete(parent);
    }
}
