/*
 * Serves file requests against one configured folder. Callers enqueue requests with send, and a
 * single FileWorker drains the queue in batches. For each request the worker first re-reads
 * settings if the Config reference has changed, then handles GET_FILE, DELETE_FILE or WRITE_FILE.
 * Successful responses go to the callback's receive and failures to its handle, both with the
 * request's correlation and both delivered in batches. The worker updates atomic counters, which
 * the Statistics MBean reads from other threads. setCallback must come before start, and a folder
 * must be configured before any request can succeed.
 */
package org.mirerex.protocol.file;

import com.google.protobuf.ByteString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.mirerex.proto.FileConnectorProtocol;
import org.mirerex.proto.FileConnectorProtocol.DeleteFileResponse;
import org.mirerex.proto.FileConnectorProtocol.GetFileResponse;
import org.mirerex.proto.FileConnectorProtocol.Request;
import org.mirerex.proto.FileConnectorProtocol.Response;
import org.mirerex.proto.FileConnectorProtocol.WriteFileResponse;
import org.mirerex.protocol.Connector;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.BatcherEx;
import org.mirerex.util.Config;
import org.mirerex.util.MBean;
import org.mirerex.util.Pair;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileConnector implements Connector<FileConnectorProtocol.Response, FileConnectorProtocol.Request>,
    MBean {

    private static final String FOLDER_PROPERTY = "folder";
    public static final String FILE_NAME_REGEXP_PROPERTY = "fileNameRegexp";
    /**
     * Both matches() and this pattern need the whole name to be at least one character, a dot and
     * at least one more. "a.txt" matches, but "README" and ".txt" do not, since nothing precedes
     * the dot.
     */
    public static final String DEFAULT_FILE_NAME_REGEXP = ".+\\..+";

    private static final Logger log = LoggerFactory.getLogger(FileConnector.class);

    /**
     * This field is volatile because setConfig may run on another thread. The worker detects a
     * change by reference identity, not by content.
     */
    private volatile Config config;
    private Worker worker;
    private Callback<Response> callback;
    /**
     * send fills this queue and only the worker drains it, so file I/O never runs on the caller's
     * thread.
     */
    private BatchQueue<MessageContext<Request>> requestQueue = new ArrayBatchQueue<>(MessageContext.getParameterizedClass());

    /**
     * The worker increments these counters and Statistics reads them, possibly from a monitoring
     * thread.
     */
    private AtomicLong readFileCount = new AtomicLong();
    private AtomicLong writeFileCount = new AtomicLong();
    private AtomicLong deletedFileCount = new AtomicLong();
    private AtomicLong errorCount = new AtomicLong();

    @Override
    public void start(WorkerGroup workerGroup, Supplier<Correlation> correlationSupplier) {
        // FileWorker's constructor evaluates callback::receive, which would throw
        // NullPointerException on a null callback. Checking first gives a clearer error.
        if (callback == null) {
            throw new IllegalStateException("Connector callback is not set");
        }

        workerGroup.registerMBean(null, this);
        workerGroup.registerMBean("REQ", requestQueue);

        worker = new FileWorker(workerGroup);
        worker.start();

        log.info("File connector started");
    }

    @Override
    public void stopIncoming() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean canStopOutgoing() {
        return true;
    }

    @Override
    public void stop() {
        // worker is null if start never ran, so stop can safely be called without a prior start.
        if (worker != null) {
            try {
                worker.stop();
            } catch (InterruptedException e) {
                // The interruption is only logged, and stop still goes on to report the connector
                // as stopped.
                log.warn("Interrupted while waiting for worker to stop");
            }
        }

        log.info("File connector stopped");
    }

    @Override
    public void setCallback(Callback<Response> callback) {
        this.callback = callback;
    }

    @Override
    public void setConfig(Config config) {
        this.config = config;
    }

    @Override
    public void send(MessageContext<Request>[] messages, int count) {
        // This only hands the messages to the queue. Results reach the callback later, from the
        // worker thread.
        requestQueue.putNow(messages, count);
    }


    /* Statistics */
    private class Statistics implements StatisticsMBean {
        @Override
        public long getReadFiles() {
            return readFileCount.get();
        }

        @Override
        public long getDeletedFiles() {
            return deletedFileCount.get();
        }

        @Override
        public long getErrors() {
            return errorCount.get();
        }

        @Override
        public long getWriteFiles() {
            return writeFileCount.get();
        }
    }

    public static interface StatisticsMBean {
        public long getReadFiles();

        public long getDeletedFiles();

        public long getErrors();

        public long getWriteFiles();
    }

    @Override
    public String getMBeanObjectName(String name) {
        return "org.mirerex:type=FileConnector,name=" + name;
    }

    @Override
    public Object getMBeanObject() {
        return new Statistics();
    }


    /* File Worker */
    private class FileWorker extends Worker {

        /**
         * These batchers collect successes for callback.receive and failures for handle. Both are
         * flushed at the end of each drained batch.
         */
        private BatcherEx<MessageContext<Response>, Void, InterruptedException> receiveBatcher;
        private BatcherEx<Pair<ProtocolException, Correlation>, Void, InterruptedException> handleBatcher;

        /**
         * activeConfig is the Config last applied. folder and fileNameRegexp are cached from it
         * and change only when the reference changes.
         */
        private Config activeConfig;
        private String folder;
        private String fileNameRegexp;

        /**
         * The pattern is compiled lazily on first use and cleared on each config change.
         */
        private Pattern fileNamePattern;

        /**
         * prevError holds the message of the last logged failure. It stops a repeating error, such
         * as a missing folder, from flooding the log.
         */
        private String prevError;

        FileWorker(WorkerGroup workerGroup) {
            super(workerGroup, FileConnector.class.getSimpleName());
            // receive is bound to the callback held at construction. handle reads the callback
            // field on every call, so a later setCallback affects only errors.
            receiveBatcher = new BatcherEx<>(callback::receive, MessageContext.getParameterizedClass());
            handleBatcher = new BatcherEx<>(this::handle, Pair.getParameterizedClass());
        }

        @Override
        protected void run() throws Exception {
            processRequestQueue();
        }

        @Override
        protected void onStop() {
        }

        private void processRequestQueue() throws InterruptedException {
            // Each request is handled on its own, so one failure yields an error for that
            // correlation only and the rest of the batch continues.
            for (MessageContext<Request> context : requestQueue.take()) {
                try {
                    // The config is refreshed per message, so a new Config takes effect from the
                    // next request, even in the middle of a batch.
                    refreshConfig();
                    Request request = context.getMessage();
                    Response response = processRequest(request);
                    receiveBatcher.add(new MessageContext<>(response, context.getCorrelation()));
                    // A success clears the last error, so the same failure is logged again if it
                    // recurs after a success.
                    prevError = null;
                } catch (Exception e) {
                    // String.valueOf turns a null message into "null". This avoids a
                    // NullPointerException, but two null-message errors in a row count as
                    // duplicates.
                    String message = String.valueOf(e.getMessage());
                    if (!message.equals(prevError)) {
                        // Don't log the same error message twice in a row
                        log.error("Failed to process request", e);
                        prevError = message;
                    }
                    // The error is paired with the request's correlation so the callback can match
                    // it to the request that failed.
                    handleBatcher.add(Pair.wrap(new ProtocolException(e), context.getCorrelation()));
                    errorCount.incrementAndGet();
                }
            }

            // Responses for the batch are delivered before its errors.
            receiveBatcher.process();
            handleBatcher.process();
        }

        private Response processRequest(Request request) throws IOException {
            Response.Builder response = Response.newBuilder();
            // getFolder throws when no folder is set, so every request type fails before dispatch
            // in that case.
            response.setFolder(getFolder());
            response.setType(request.getType());
            switch (request.getType()) {
                case GET_FILE:
                    response.setGetFileResponse(getFile());
                    break;
                case DELETE_FILE:
                    response.setDeleteFileResponse(deleteFile(request.getDeleteFile().getName()));
                    break;
                case WRITE_FILE:
                    response.setWriteFileResponse(writeFile(request.getWriteFile().getName(),
                        request.getWriteFile().getData().toByteArray()));
                    break;
                default:
                    // An unknown type becomes an ordinary per-request error through the catch in
                    // processRequestQueue.
                    throw new IllegalArgumentException("Unknown request type " + request.getType());
            }
            return response.build();
        }

        private GetFileResponse getFile() throws IOException {
            // The found file is read but not removed, so repeated GET_FILE requests return the
            // same file until it is deleted.
            File file = findFile(getFolder(), getFileNamePattern());
            if (file == null) {
                // "No file" is a normal response with found=false, not an error, and it does not
                // touch the counters.
                return GetFileResponse.newBuilder().setFound(false).build();
            }
            try (FileInputStream fis = new FileInputStream(file)) {
                // The whole file is read into memory, so the response size equals the file size.
                ByteString data = ByteString.readFrom(fis);
                readFileCount.incrementAndGet();
                // File.lastModified gives milliseconds since the epoch, or 0 if the time cannot be
                // read.
                return GetFileResponse.newBuilder().setFound(true).setName(file.getName())
                    .setModifiedAt(file.lastModified()).setData(data).build();
            }
        }

        private DeleteFileResponse deleteFile(String fileName) {
            File file = resolveInFolder(fileName).toFile();
            // File.delete returns false for a missing or undeletable file. This is reported as
            // deleted=false rather than thrown as an error.
            boolean deleted = file.delete();
            if (deleted) {
                deletedFileCount.incrementAndGet();
            }
            return DeleteFileResponse.newBuilder().setDeleted(deleted).build();
        }

        private WriteFileResponse writeFile(String fileName, byte[] data) throws IOException {
            Path path = resolveInFolder(fileName);
            // With no open options, Files.write creates the file or truncates an existing one. It
            // does not create missing subfolders, so those fail with an IOException.
            Files.write(path, data);
            writeFileCount.incrementAndGet();
            // The response echoes the name as requested, not the resolved absolute path.
            return WriteFileResponse.newBuilder().setName(fileName).build();
        }

        @SuppressWarnings("unchecked")
        private void handle(Pair<ProtocolException, Correlation>[] pairs, int count) throws InterruptedException {
            ProtocolException[] errors = new ProtocolException[count];
            Correlation[] correlations = new Correlation[count];

            Pair.unwrapArrays(pairs, errors, correlations, count);

            callback.handle(errors, correlations, count);
        }

        private void refreshConfig() {
            // Only a new Config object triggers a reload. Changes made inside the same object are
            // not picked up.
            if (config != activeConfig) {
                activeConfig = config;
                // A missing folder setting leaves folder null, and getFolder then rejects each
                // request.
                folder = activeConfig.getString(FOLDER_PROPERTY);
                fileNameRegexp = activeConfig.getString(FILE_NAME_REGEXP_PROPERTY, DEFAULT_FILE_NAME_REGEXP);

                // Clearing the pattern makes getFileNamePattern compile the new regexp on its next
                // call.
                fileNamePattern = null;
            }
        }

        private Path resolveInFolder(String fileName) {
            // With folder "/data/in", "sub/a.txt" resolves to "/data/in/sub/a.txt" and is
            // accepted. "../x" normalizes to "/data/x", and an absolute "/tmp/x" resolves to
            // itself, so both fail startsWith. "" or "." equals the base and is also rejected. A
            // relative folder is made absolute against the working directory.
            Path base = Paths.get(getFolder()).toAbsolutePath().normalize();
            Path path = base.resolve(fileName).normalize();
            if (!path.startsWith(base) || path.equals(base)) {
                throw new IllegalArgumentException("File name '" + fileName + "' is outside of folder");
            }
            return path;
        }

        private String getFolder() {
            if (folder == null) {
                throw new IllegalStateException("Folder name is not configured in protocol settings");
            }
            return folder;
        }

        private Pattern getFileNamePattern() {
            if (fileNamePattern == null) {
                // An invalid regexp throws PatternSyntaxException here, and every GET_FILE then
                // fails with that error until the config changes.
                fileNamePattern = Pattern.compile(fileNameRegexp);
            }
            return fileNamePattern;
        }

        private File findFile(String folder, Pattern fileNamePattern) {
            File dir = new File(folder);
            // These checks throw, so a missing or non-directory folder becomes an error for the
            // GET_FILE request.
            if (!dir.exists()) {
                throw new IllegalStateException("'" + folder + "' not found.");
            }
            if (!dir.isDirectory()) {
                throw new IllegalStateException("'" + folder + "' is not directory.");
            }

            // Only regular files whose whole name matches the pattern are kept, so subfolders are
            // skipped.
            File[] files = dir.listFiles((pathname) ->
                pathname.isFile() && fileNamePattern.matcher(pathname.getName()).matches());

            // listFiles returns null when the folder cannot be read, and that case is treated the
            // same as an empty folder.
            if (files == null || files.length == 0) {
                log.debug("No suitable files found in folder '{}'.", folder);
                return null;
            }

            List<File> result = Arrays.asList(files);
            // Arrays.asList is backed by the array, so sorting works in place. Files from one
            // folder sort by name under File's natural ordering.
            Collections.sort(result);

            log.debug("File '{}' selected from {} files.", result.get(0).getName(), files.length);

            return result.get(0);
        }
    }
}
