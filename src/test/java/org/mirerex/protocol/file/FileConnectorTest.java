/*
 * Drives FileConnector over a fresh temporary folder with protocol-buffer requests and reads each
 * answer from a QueueCallback. One test writes two files, then fetches and deletes them, checking
 * that GET_FILE picks the first name and leaves the file in place. The other checks that a name
 * leading out of the folder yields a ProtocolException and no file. Each test starts the connector
 * on its own folder and stops the worker group afterwards.
 */
package org.mirerex.protocol.file;

import com.google.protobuf.ByteString;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mirerex.proto.FileConnectorProtocol.DeleteFileRequest;
import org.mirerex.proto.FileConnectorProtocol.Request;
import org.mirerex.proto.FileConnectorProtocol.Response;
import org.mirerex.proto.FileConnectorProtocol.Type;
import org.mirerex.proto.FileConnectorProtocol.WriteFileRequest;
import org.mirerex.protocol.Connector;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.protocol.QueueCallback;
import org.mirerex.util.Config;
import org.mirerex.util.Flake;
import org.mirerex.util.WorkerGroup;

public class FileConnectorTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final QueueCallback<Response> callback = new QueueCallback<>();
    private final FileConnector connector = new FileConnector();
    private final WorkerGroup workerGroup = new WorkerGroup("TestFileConnector");
    private File folder;

    @Before
    public void start() throws Exception {
        folder = temp.newFolder("files");
        Config config = new Config();
        config.put("folder", folder.getPath());
        connector.setConfig(config);
        connector.setCallback(callback);
        connector.start(workerGroup, new Correlation.Supplier(null));
    }

    @After
    public void stop() throws InterruptedException {
        workerGroup.stop();
    }

    @Test
    public void writeGetFirstByNameDelete() throws Exception {
        // b.txt is written before a.txt, so the GET_FILE result below shows selection by name, not
        // by write order.
        Assert.assertEquals("b.txt", send(write("b.txt", "second")).getWriteFileResponse().getName());
        Assert.assertEquals("a.txt", send(write("a.txt", "first")).getWriteFileResponse().getName());

        // A GET_FILE with no name returns a.txt, the smaller name, and echoes the configured
        // folder path.
        Response got = send(Request.newBuilder().setType(Type.GET_FILE));
        Assert.assertEquals(folder.getPath(), got.getFolder());
        Assert.assertTrue(got.getGetFileResponse().getFound());
        Assert.assertEquals("a.txt", got.getGetFileResponse().getName());
        Assert.assertEquals("first", got.getGetFileResponse().getData().toStringUtf8());
        // Reading does not remove the file; only the explicit delete does. After the delete, b.txt
        // is the one returned.
        Assert.assertTrue(new File(folder, "a.txt").exists());

        Assert.assertTrue(send(Request.newBuilder().setType(Type.DELETE_FILE)
            .setDeleteFile(DeleteFileRequest.newBuilder().setName("a.txt"))).getDeleteFileResponse().getDeleted());
        Assert.assertEquals("b.txt", send(Request.newBuilder().setType(Type.GET_FILE)).getGetFileResponse().getName());
    }

    @Test
    public void nameOutsideFolderIsRefused() throws Exception {
        // sendOnly is used because the answer is an error, which send would turn into a failure
        // since it expects a Response.
        sendOnly(write("../evil.txt", "x"));
        callback.next(ProtocolException.class);
        Assert.assertFalse(new File(folder.getParentFile(), "evil.txt").exists());
    }

    private static Request.Builder write(String name, String data) {
        return Request.newBuilder().setType(Type.WRITE_FILE)
            .setWriteFile(WriteFileRequest.newBuilder().setName(name).setData(ByteString.copyFromUtf8(data)));
    }

    /**
     * Blocks until the connector answers; an error reaching the callback fails the test inside
     * QueueCallback.next.
     */
    private Response send(Request.Builder request) throws InterruptedException {
        sendOnly(request);
        return callback.next(Response.class);
    }

    private void sendOnly(Request.Builder request) {
        Connector.MessageContext<Request>[] messages = Connector.MessageContext.newArray(1);
        // Each request gets a new correlation, and tests keep one request in flight, so answers
        // match requests by order.
        messages[0] = new Connector.MessageContext<>(request.build(), new Correlation(Flake.staticNextLong(), 0));
        connector.send(messages, 1);
    }
}
