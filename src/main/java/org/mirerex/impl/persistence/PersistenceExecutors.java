/*
 * Builds the persistence-side executors under one shared "Persistence" worker group and starts
 * them together. The encryption executor is built first because the persistence executor takes its
 * entities-encrypt queue. The cron executor is started along with the others but has no getter.
 */
package org.mirerex.impl.persistence;

import org.mirerex.Database;
import org.mirerex.impl.crypto.Crypto;
import org.mirerex.impl.crypto.EntityEncryptionExecutor;
import org.mirerex.util.WorkerGroup;

public class PersistenceExecutors {
    private PersistenceExecutor persistenceExecutor;
    private QueryExecutor queryExecutor;
    private AcquireExecutor acquireExecutor;
    private EntityEncryptionExecutor entityEncryptionExecutor;
    private CronExecutor cronExecutor;

    public PersistenceExecutors(WorkerGroup parentWorkerGroup, Database database, JournalTail journalTail) {
        WorkerGroup workerGroup = new WorkerGroup(parentWorkerGroup, "Persistence");
        // The encryption executor gets the block encrypt queue and the current lmk from Crypto at
        // construction.
        entityEncryptionExecutor = new EntityEncryptionExecutor(
                workerGroup, Crypto.getBlockEncryptQueue(), Crypto.getCurrentLmk());
        queryExecutor = new QueryExecutor(workerGroup, database);
        acquireExecutor = new AcquireExecutor(workerGroup, database);
        persistenceExecutor = new PersistenceExecutor(workerGroup, database, journalTail,
                entityEncryptionExecutor.getEntitiesEncryptQueue());
        cronExecutor = new CronExecutor(workerGroup, database);
    }

    /**
     * The persistence executor starts first, then the query, acquire, encryption and cron
     * executors.
     */
    public void start() throws Exception {
        persistenceExecutor.start();
        queryExecutor.start();
        acquireExecutor.start();
        entityEncryptionExecutor.start();
        cronExecutor.start();
    }

    public PersistenceExecutor getPersistenceExecutor() {
        return persistenceExecutor;
    }

    public QueryExecutor getQueryExecutor() {
        return queryExecutor;
    }

    public AcquireExecutor getAcquireExecutor() {
        return acquireExecutor;
    }

    public EntityEncryptionExecutor getEntityEncryptionExecutor() {
        return entityEncryptionExecutor;
    }
}
