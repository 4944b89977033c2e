/*
 * Starts a flow for each entity whose cron field is due, checking all cron fields about once a
 * minute. run waits in await, applies flow tracking events to aliveFlowsByCronField, then queries
 * each field's due rows and starts flows in one batch, skipping entities that already have an
 * alive flow and capping alive flows per field. Each started flow carries a handler whose commit
 * queues a CronUpdater item that writes the field's next execution time. In test mode the minute
 * timer is replaced by cron strings passed to fireTestCron, and rows are selected by an equal cron
 * value.
 */
package org.mirerex.impl.persistence;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.mirerex.Database;
import org.mirerex.Flow;
import org.mirerex.MireRex;
import org.mirerex.ProcessingContext;
import org.mirerex.impl.MireRexImpl;
import org.mirerex.impl.FlowTrackingEvent;
import org.mirerex.persistence.StatementDef;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchActionEx;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.BatcherEx;
import org.mirerex.util.CronUtil;
import org.mirerex.util.SystemTime;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches due cron executions and initiates them
 */
public class CronExecutor extends Worker {
    /**
     * Cap on flows alive at once for one cron field; rows beyond it are left for a later run.
     */
    private static final int MAX_ALIVE_FLOWS_PER_CRON_FIELD = 1024;

    private static final EntityMapper mapper = EntityMapper.getInstance();
    private static final Logger log = LoggerFactory.getLogger(CronExecutor.class);

    /**
     * Non-null only in test mode, and shared by every instance because it is static.
     */
    private static BatchQueue<String> testCrons;

    /**
     * Cron string taken for the current test run; while it is null, processCronField binds the
     * current timestamp instead.
     */
    private String testCron;
    private Database database;

    /**
     * Receives alive and finished events for flows started with a CronTrackingObject, registered
     * through trackFlows in onStart.
     */
    private ArrayBatchQueue<FlowTrackingEvent<CronTrackingObject>> trackingQueue;

    // Primary keys of alive cron flows per cron field
    private Multimap<String, Object> aliveFlowsByCronField = HashMultimap.create();

    // Mechanism to handle more than 1024 due cron executions during the same minute
    private boolean limitTriggered;
    /**
     * Minute of the last accepted run, so that after a limit hit with no pending events the next
     * run waits for a new minute.
     */
    private long prevRunMinute;

    public CronExecutor(WorkerGroup parentWorkerGroup, Database database) {
        super(parentWorkerGroup);
        this.database = database;

        trackingQueue = new ArrayBatchQueue<>(FlowTrackingEvent.getParameterizedClass(), false);
        registerMBean("Tracking", trackingQueue);
    }

    @Override
    protected void onStart() {
        MireRexImpl.getInstance().trackFlows(CronTrackingObject.class, trackingQueue);
    }

    @Override
    public void run() throws Exception {
        // Process due cron executions at regular intervals
        if (await()) {
            // Tracking events are applied first so the alive counts read by processCronField are
            // current.
            processTrackingEvents();

            for (EntityField field: mapper.getCronFields()) {
                processCronField(field);
            }
        }
    }

    /**
     * Returns true when a run should go ahead. Normally it sleeps until 1 ms past the next minute
     * boundary: at 12,500 ms into a minute it sleeps 47,501 ms. After a limit hit it runs again at
     * once while tracking events are pending, and otherwise sleeps a second and returns false
     * until the minute changes. In test mode it takes the next fired cron and returns false on
     * null.
     */
    private boolean await() throws InterruptedException {
        if (testCrons != null) {
            // Test mode
            if ((testCron = testCrons.takeOne()) == null)
                return false;
        }
        else if (!limitTriggered) {
            // [Re]run a bit after each minute
            Thread.sleep(60001 - milliseconds() % 60000);
        }
        else {
            // Hit flow limit during last run. Wait for tracked flows to complete.
            if (trackingQueue.size() == 0) {
                if (prevRunMinute == minutes()) {
                    Thread.sleep(1000);
                    return false;
                }
            }
        }

        // Reset only on an accepted run; processCronField sets limitTriggered again if any field
        // reaches its cap.
        prevRunMinute = minutes();
        limitTriggered = false;
        return true;
    }

    private long milliseconds() {
        return SystemTime.getMilliseconds();
    }

    private long minutes() {
        // Whole minutes since the epoch, used only to tell whether the minute has changed.
        return SystemTime.getMilliseconds() / 60000;
    }

    private void processTrackingEvents() {
        // HashMultimap keeps each key and value pair once, so a repeated alive event adds nothing
        // and removing an unknown pair does nothing.
        for (FlowTrackingEvent<CronTrackingObject> event: trackingQueue.takeNow()) {
            CronTrackingObject cronTrackingObject = event.getTrackingObject();
            if (event.isAlive()) {
                aliveFlowsByCronField.put(cronTrackingObject.cronField, cronTrackingObject.primaryKey);
            }
            else {
                aliveFlowsByCronField.remove(cronTrackingObject.cronField, cronTrackingObject.primaryKey);
            }
        }
    }

    private void processCronField(EntityField field) throws Exception {
        String cronField = field.getEntityClass().getName()+ "." + field.getName();
        // Flows started during this run are not counted until their tracking events arrive.
        int aliveFlows = aliveFlowsByCronField.get(cronField).size();

        MireRex mireRex = MireRex.getInstance();
        // Captured once outside the lambda, so a retried query uses the same cutoff time.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        Batcher<BatchAction> batcher = BatchAction.newBatcher();

        // Flows are only collected in the batcher during the query and are started by
        // batcher.process() after it returns; batcher::clear is handed to queryWithRetry as its
        // second argument.
        database.queryWithRetry(connection -> {
            StatementDef statementDef = new CronSelectStatementDef(field);
            try (PreparedStatement ps = statementDef.prepareStatement(connection)) {
                if (testCron == null) {
                    ps.setTimestamp(1, now);
                }
                else {
                    ps.setString(1, testCron);
                }

                try (ResultSet rs = ps.executeQuery()) {
                    int limit = MAX_ALIVE_FLOWS_PER_CRON_FIELD - aliveFlows;
                    boolean hasNext;
                    // rs.next() runs before the limit check, so hasNext is true when a row was
                    // left after the cap. Example: 1020 alive flows give a limit of 4; after four
                    // flows the fifth row exits the loop with hasNext true, which sets
                    // limitTriggered.
                    while ((hasNext = rs.next()) && (limit > 0)) {
                        EntitySnapshot snapshot = mapper.getEntitySnapshotFromResultSet(field.entityClass, rs);
                        Object primaryKey = snapshot.getPrimaryKey();

                        // Only one flow per entity and cron field
                        if (aliveFlowsByCronField.containsEntry(cronField, primaryKey))
                            continue;

                        // Rows skipped for an already alive flow don't use up the limit.
                        limit--;

                        // The cron value as read is kept in the handler, so the later update only
                        // applies if the column still holds it.
                        String cron = (String)snapshot.getValue(field);
                        ProcessingContext context = ProcessingContext.newInstance();
                        context.addHandler(CronUpdater.newHandler(field, primaryKey, cron));

                        // Each flow gets a fresh ProcessingContext with the CronUpdater handler,
                        // and a tracking object keyed by field name and primary key that comes
                        // back through trackingQueue.
                        batcher.add(
                            mireRex.startFlowBatchAction(
                                new Flow.Id(),
                                field.cronFlowClass,
                                snapshot,
                                context,
                                new CronTrackingObject(cronField, primaryKey)));
                    }

                    // Or-assigned so a cap hit on any field during this run keeps the flag set.
                    limitTriggered |= hasNext;
                }
            }
        }, batcher::clear);

        batcher.process();
    }

    // Test methods
    public static void enableTestMode() {
        // Must run before fireTestCron, which puts into this queue.
        testCrons = new ArrayBatchQueue<>(String.class);
    }

    public static boolean isTestMode() {
        return testCrons != null;
    }

    public static void fireTestCron(String cron) {
        testCrons.putNow(cron);
    }

    // Queries
    private static class CronSelectStatementDef extends StatementDef {
        private EntityField field;

        public CronSelectStatementDef(EntityField field) {
            this.field = field;
        }

        @Override
        public String buildSql() {
            StringBuilder sb = new StringBuilder();
            sb.append("select ").append(mapper.getSelectList(field.entityClass));
            sb.append(" from ").append(mapper.getTable(field.entityClass));

            if (isTestMode()) {
                // For test mode, we ignore cron "next" fields
                sb.append(" where ").append(field.getColumnName()).append(" = ?");
            }
            else {
                // Due rows are those whose next-execution column is at or before the bound
                // timestamp.
                sb.append(" where ").append(field.getCronNextColumnName()).append(" <= ?");
            }

            // Earliest due first, so when the cap stops the loop the most overdue rows are the
            // ones started.
            sb.append(" order by ").append(field.getCronNextColumnName());
            return sb.toString();
        }

        @Override
        public String toString() {
            return "Select cron "+field.entityClass.getSimpleName()+"."+field.getName();
        }
    }

    /**
     * Sets the next-execution column for one row, but only where the cron column still equals the
     * value read when the flow started; parameters are next time, primary key and cron.
     */
    private static class CronUpdateStatementDef extends StatementDef.Simple {
        public CronUpdateStatementDef(EntityField field) {
            super(
                "Update cron " + field.entityClass.getSimpleName() + "." + field.getName(),
                new StringBuilder()
                    .append("update ").append(mapper.getTable(field.entityClass))
                    .append(" set ").append(field.getCronNextColumnName()).append(" = ?")
                    .append(" where ")
                    .append(mapper.getPrimaryKeyField(field.entityClass).getColumnName()).append(" = ?")
                    .append(" and ").append(field.getColumnName()).append(" = ?")
                    .toString());
        }
    }

    /**
     * Writes next-execution times for items gathered from committing handlers, using the commit
     * context's connection.
     */
    private static class CronUpdater implements BatcherEx.ProcessorEx<CronUpdater.Item, ProcessingContext.CommitContext, SQLException> {

        @Override
        public void process(Item[] items, int count, ProcessingContext.CommitContext context) throws SQLException {
            // Use field as discriminator
            Multimap<EntityField, Item> byField = HashMultimap.create();
            // Only the first count entries of items hold data.
            for (int i=0; i<count; i++) {
                Item item = items[i];
                byField.put(item.field, item);
            }

            // One prepared statement and batch per field, since each field has its own table and
            // columns.
            for (EntityField field : byField.keySet()) {
                StatementDef statementDef = new CronUpdateStatementDef(field);
                try (PreparedStatement ps = statementDef.prepareStatement(context.getConnection())) {
                    for (Item item : byField.get(field)) {
                        try {
                            ps.setTimestamp(1, CronUtil.getNextExecution(item.cron));
                        }
                        catch (Exception e) {
                            // Should not happen
                            log.error("Unable to set next cron execution time for "+ field.entityClass.getSimpleName() +":" + item.primaryKey, e);
                            // A null next time is written instead of failing the commit; with a
                            // null column the row no longer matches the due query's <= test.
                            ps.setTimestamp(1, null);
                        }

                        mapper.setPrimaryKeyToStatement(ps,2, field.entityClass, item.primaryKey);
                        ps.setString(3, item.cron);
                        ps.addBatch();
                    }

                    // Update counts are not checked; a row whose cron changed simply updates
                    // nothing.
                    ps.executeBatch();
                }
            }
        }

        /**
         * The Item is only created at commit time; the BatchActionEx is keyed by CronUpdater.class
         * and carries a factory for a new CronUpdater.
         */
        private static ProcessingContext.Handler newHandler(EntityField field, Object primaryKey, String cron) {
            return new ProcessingContext.Handler() {
                @Override
                public BatchActionEx<?, ProcessingContext.CommitContext, SQLException> commit() {
                    return new BatchActionEx<>(
                        new Item(field, primaryKey, cron),
                        CronUpdater.class,
                        () -> new CronUpdater());
                }
            };
        }

        public static class Item {
            private EntityField field;
            private Object primaryKey;
            private String cron;

            public Item(EntityField field, Object primaryKey, String cron) {
                this.field = field;
                this.primaryKey = primaryKey;
                this.cron = cron;
            }
        }
    }

    /**
     * Its cronField and primaryKey are the key and value removed from aliveFlowsByCronField once
     * the flow is reported as no longer alive.
     */
    private static class CronTrackingObject implements Serializable {
        private String cronField;
        private Object primaryKey;

        public CronTrackingObject(String cronField, Object primaryKey) {
            this.cronField = cronField;
            this.primaryKey = primaryKey;
        }
    }
}
