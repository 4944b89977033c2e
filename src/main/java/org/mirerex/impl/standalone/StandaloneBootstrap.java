/*
 * Supplies the bootstrap services for a single-process setup. The constructor loads the journal
 * from the database once through a temporary FailoverJournalTail, keeps the resulting app state,
 * and builds a JournalTail that pushes each journal record into journalRecordQueue. Connector
 * instances created here turn connector callbacks into Incoming batches and park outgoing messages
 * in outgoingMessages by id. OutgoingWorker sends a parked message only once a record taken from
 * the queue lists that id. The worker runs in workerGroup, which stop shuts down.
 */
package org.mirerex.impl.standalone;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.mirerex.AppStateItem;
import org.mirerex.Bootstrap;
import org.mirerex.Database;
import org.mirerex.impl.persistence.FailoverJournalTail;
import org.mirerex.impl.persistence.JournalRecord;
import org.mirerex.impl.persistence.JournalTail;
import org.mirerex.protocol.Connector;
import org.mirerex.protocol.ConnectorInstance;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.Protocol;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.Flake;
import org.mirerex.util.Pair;
import org.mirerex.util.SystemTime;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;
import org.mirerex.util.Config;

/**
 * Runs MireRex in one process: app state from the journal, connectors in-process.
 * Crypto must be started before {@link org.mirerex.MireRex#start(Database)}.
 */
public class StandaloneBootstrap implements Bootstrap {
    private final Database database;
    private final WorkerGroup workerGroup = new WorkerGroup("Standalone");
    /**
     * Kept in load order. applyInitialAppState removes the entries its consumer accepts, so what
     * remains are the snapshots not yet applied.
     */
    private final LinkedHashMap<Object, Pair<Long, AppStateItem.Snapshot>> initialAppState;
    private final JournalTail journalTail;
    private final BatchQueue<JournalRecord> journalRecordQueue = new ArrayBatchQueue<>(JournalRecord.class);
    /**
     * Keyed by outgoing id. Entries are added by putOutgoingNow from connector callers and removed
     * by OutgoingWorker, so the map needs to be concurrent.
     */
    private final Map<Long, Pair<Connector, Connector.MessageContext>> outgoingMessages = new ConcurrentHashMap<>();
    /**
     * Read and written only inside synchronized stop.
     */
    private boolean stopped;

    public StandaloneBootstrap(Database database) throws Exception {
        this.database = database;
        // Used only for loading. It is shut down in the finally block even when loading fails, and
        // the new JournalTail continues from its last loaded record index.
        FailoverJournalTail failoverJournalTail = new FailoverJournalTail(workerGroup, null);
        try {
            failoverJournalTail.loadFromDatabase(database, () -> {});
            initialAppState = failoverJournalTail.getAppState();
            // Each record the journal tail emits goes through journalRecordQueue.putNow to
            // OutgoingWorker.
            journalTail = new JournalTail(journalRecordQueue::putNow, database, initialAppState, failoverJournalTail.getLastRecordIndex(), true);
        } finally {
            failoverJournalTail.shutdown();
        }
        // Started last, once the queue's producer exists and the fields it reads are assigned.
        new OutgoingWorker().start();
    }

    @Override
    public ConnectorInstance newConnectorInstance(Protocol protocol) throws Exception {
        // The connector class needs an accessible no-argument constructor; instantiation failures
        // propagate to the caller.
        return new LocalConnectorInstance<>((Connector) protocol.getConnectorClass().newInstance());
    }

    @Override
    public Database getDatabase() {
        return database;
    }

    @Override
    public JournalTail getJournalTail() {
        return journalTail;
    }

    @Override
    public synchronized void applyInitialAppState(AppStateItemSnapshotConsumer consumer) {
        // A consumer returns true to mark a snapshot as applied. That entry is removed, so a later
        // call skips it. The method is synchronized so two callers never iterate and remove at
        // once.
        Iterator<Pair<Long, AppStateItem.Snapshot>> it = initialAppState.values().iterator();
        while (it.hasNext()) {
            if (consumer.accept(it.next().getRight())) {
                it.remove();
            }
        }
    }

    @Override
    public synchronized void stop() throws InterruptedException {
        // Repeated calls stop the worker group only once.
        if (!stopped) {
            stopped = true;
            workerGroup.stop();
        }
    }

    /**
     * Sends outgoing messages once the journal record that lists them is persisted
     */
    private class OutgoingWorker extends Worker {
        OutgoingWorker() {
            super(workerGroup);
        }

        @Override
        protected void run() throws Exception {
            // An id missing from the map is skipped; remove ensures each parked message is sent at
            // most once.
            for (JournalRecord record : journalRecordQueue.take()) {
                for (Long id : record.getOutgoingIds()) {
                    Pair<Connector, Connector.MessageContext> outgoing = outgoingMessages.remove(id);
                    if (outgoing != null) {
                        // Sends the parked message as a batch of one.
                        outgoing.getLeft().send(new Connector.MessageContext[]{outgoing.getRight()}, 1);
                    }
                }
            }
        }
    }

    /**
     * Bridges one connector to the bootstrap. Connector callbacks become Incoming batches on
     * incomingQueue, and outgoings are parked for OutgoingWorker.
     */
    private class LocalConnectorInstance<I, O> implements ConnectorInstance<I, O>, Connector.Callback<I> {
        private final Connector<I, O> connector;
        private final BatchQueue<Incoming> incomingQueue = new ArrayBatchQueue<>(Incoming.class);

        LocalConnectorInstance(Connector<I, O> connector) {
            this.connector = connector;
            // Registers this instance as the callback, so the connector's receive, acknowledge and
            // handle calls arrive here.
            connector.setCallback(this);
        }

        @Override
        @Nonnull
        public Incoming<I>[] takeIncoming() throws InterruptedException {
            return incomingQueue.take();
        }

        @Override
        public void putOutgoingNow(Outgoing<O>[] outgoings) {
            // Each outgoing is parked under its id before its callback is completed with null. The
            // actions that completion produces are processed together in one batch, while the
            // actual send waits for the journal record.
            Batcher<BatchAction> batcher = BatchAction.newBatcher();
            for (Outgoing<O> o : outgoings) {
                outgoingMessages.put(o.getId(), Pair.wrap(connector, new Connector.MessageContext<>(o.getMessage(), o.getCorrelation(), o.getExpiresAt())));
                batcher.add(o.getCallback().complete(null).commit());
            }
            batcher.process();
        }

        @Override
        public void start(WorkerGroup workerGroup) {
            connector.start(workerGroup, new Correlation.Supplier(null));
        }

        @Override
        public void setConfig(Config config) {
            connector.setConfig(config);
        }

        @Override
        public boolean receive(Connector.MessageContext<I>[] messages, int count) {
            long now = SystemTime.getMilliseconds();
            Incoming[] incomings = new Incoming[count];
            for (int i = 0; i < count; i++) {
                incomings[i] = new Incoming<>(Flake.staticNextLong(), messages[i].getCorrelation(), messages[i].getMessage(), null, now);
            }
            incomingQueue.putNow(incomings);
            return true;
        }

        @Override
        public void acknowledge(Correlation[] correlations, int count) {
            long now = SystemTime.getMilliseconds();
            Incoming[] incomings = new Incoming[count];
            for (int i = 0; i < count; i++) {
                incomings[i] = new Incoming<>(Flake.staticNextLong(), correlations[i], null, null, now);
            }
            incomingQueue.putNow(incomings);
        }

        @Override
        public void handle(ProtocolException[] errors, Correlation[] correlations, int count) {
            long now = SystemTime.getMilliseconds();
            Incoming[] incomings = new Incoming[count];
            for (int i = 0; i < count; i++) {
                incomings[i] = new Incoming<>(Flake.staticNextLong(), correlations[i], null, errors[i], now);
            }
            incomingQueue.putNow(incomings);
        }
    }
}
