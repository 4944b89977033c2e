/*
 * Collects the pending SQL actions of each suspension's entity manager across the given processing
 * contexts and groups them so that like actions can be batched. Inserts and deletes are grouped by
 * entity class, and updates by class and then by modified-field mask. Callers construct it, call
 * execute on one connection, then call applyCommitResult. The suspension list links the two
 * phases: execute reads commit-failure flags from it, and applyCommitResult uses those flags to
 * commit or revert each entity manager.
 */
package org.mirerex.impl.persistence;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mirerex.Database;
import org.mirerex.impl.ProcessingContextImpl;
import org.mirerex.impl.SuspensionImpl;
import org.mirerex.util.MapUtil;

class EntityManagerCommitProcessor {
    
    private Map<Class, List<SqlAction.Insert>> insertItems = new HashMap<>();
    private Map<Class, List<SqlAction.Delete>> deleteItems = new HashMap<>();
    /**
     * Updates are keyed first by entity class and then by their exact modified-field mask, so each
     * doUpdate call receives only updates with an identical mask.
     */
    private Map<Class, Map<BitSet, List<SqlAction.Update>>> updateItems = new HashMap<>();
    private List<SuspensionImpl> suspensions = new ArrayList<>();

    EntityManagerCommitProcessor(ProcessingContextImpl [] contexts) {
        for(ProcessingContextImpl context : contexts) {
            for(SuspensionImpl suspension : context.getSuspensionContexts().keySet()) {
                suspensions.add(suspension);
                EntityManagerImpl entityManager = suspension.getEntityManager();
                for(SqlAction sqlAction : entityManager.getCommitSqlActions()) {
                    // Each action is tagged with its owning suspension and context so the batch
                    // code can trace it back to where it came from.
                    sqlAction.setSuspension(suspension);
                    sqlAction.setProcessingContext(context);
                    
                    if(sqlAction instanceof SqlAction.Delete) {
                        SqlAction.Delete deleteAction = (SqlAction.Delete) sqlAction;
                        MapUtil.getArrayList(deleteItems, deleteAction.getEntityClass()).add(deleteAction);
                    } else if(sqlAction instanceof SqlAction.Insert) {
                        SqlAction.Insert insertAction = (SqlAction.Insert) sqlAction;
                        // Inserts are grouped by the entity's runtime class, while deletes use the
                        // class the action reports.
                        MapUtil.getArrayList(insertItems, insertAction.getEntity().getClass()).add(insertAction);
                    } else if(sqlAction instanceof SqlAction.Update) {
                        SqlAction.Update updateAction = (SqlAction.Update) sqlAction;
                        Map<BitSet, List<SqlAction.Update>> map = MapUtil.getHashMap(updateItems, updateAction.getEntity().getClass());
                        BitSet modifiedFieldsMask = updateAction.getModifiedFieldsMask();
                        List<SqlAction.Update> list = map.get(modifiedFieldsMask);
                        if(list == null) {
                            list = new ArrayList<>();
                            // The mask is cloned before it is used as a key because BitSet is
                            // mutable; a later change to the action's mask would otherwise alter
                            // the key's hash and break lookups.
                            map.put((BitSet) modifiedFieldsMask.clone(), list);
                        }
                        list.add(updateAction);
                    }
                }
            }
        }
    }
    
    public void execute(Connection connection) throws SQLException, IOException {
        BatchProcessor batchProcessor = new BatchProcessor(connection);
        // If every suspension has already failed its commit, nothing is sent. For example, with 3
        // suspensions and 3 failures the batches are skipped; an empty list also skips them, since
        // 0 equals 0.
        long commitFailedCount = getCommitFailedCount(suspensions);
        if(commitFailedCount != suspensions.size()) {
            // Batches run in a fixed order: inserts first, then deletes, then updates.
            for (Map.Entry<Class, List<SqlAction.Insert>> entry : insertItems.entrySet()) {
                batchProcessor.doInsert(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<Class, List<SqlAction.Delete>> entry : deleteItems.entrySet()) {
                batchProcessor.doDelete(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<Class, Map<BitSet, List<SqlAction.Update>>> classEntry : updateItems.entrySet()) {
                for (Map.Entry<BitSet, List<SqlAction.Update>> entry : classEntry.getValue().entrySet()) {
                    batchProcessor.doUpdate(classEntry.getKey(), entry.getKey(), entry.getValue());
                }
            }
            // Comparing against the earlier count detects new failures, for example 1 before and 2
            // after.
            if(getCommitFailedCount(suspensions) != commitFailedCount) {
                // Further commits failed during the batch, so the transaction is restarted
                throw new Database.RestartTransactionException();
            }
        }
    }

    private long getCommitFailedCount(List<SuspensionImpl> suspensions) {
        return suspensions.stream().filter(SuspensionImpl::isCommitFailed).count();
    }

    /**
     * Must run after execute: a failed suspension has its changes reverted, and every other
     * suspension has its commit applied.
     */
    public void applyCommitResult() {
        for(SuspensionImpl suspension : suspensions) {
            EntityManagerImpl entityManager = suspension.getEntityManager();
            if(suspension.isCommitFailed()) {
                entityManager.revertChanges();
            } else {
                entityManager.applyCommit();
            }
        }
    }
}
