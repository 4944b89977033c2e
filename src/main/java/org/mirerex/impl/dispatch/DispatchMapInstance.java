/*
 * Keeps a keyed map for one dispatcher field whose writes stay tentative until the writing command
 * commits: each Entry holds a chain of Revisions, and the newest uncommitted one ties the key to
 * that command's processing context, so another context touching the key is parked as a pending
 * command through DirtyMapItemException. Entries with an expiry live in a min-heap by expiresAt
 * and in an insertion-ordered map, which the worker polls through handleNextTimeout. On commit the
 * final revision becomes a DispatchMapItem snapshot and is applied on the worker's runnable queue;
 * on rollback the previous revision is reloaded from its snapshot.
 */
package org.mirerex.impl.dispatch;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.mirerex.AppStateItem;
import org.mirerex.Event;
import org.mirerex.Flow;
import org.mirerex.MireRex;
import org.mirerex.ProcessingContext;
import org.mirerex.protocol.DispatchMap;
import org.mirerex.protocol.Dispatcher;
import org.mirerex.protocol.Protocol;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.MBean;
import org.mirerex.util.SystemTime;

public class DispatchMapInstance implements MBean {
    /**
     * Initial heap array length; addToHeap doubles it when full, so 11 grows to 22, then 44.
     */
    private static final int DEFAULT_INITIAL_CAPACITY = 11;

    private final Class<? extends Protocol> protocolClass;
    private final Class<? extends Dispatcher> dispatcherClass;
    private final Field field;

    /**
     * Every live key to its Entry; a key leaves only when a null-valued revision is applied.
     */
    private Map<Object, Entry> map = new HashMap<>();
    /**
     * Binary min-heap on expiresAt filling slots 0 to heapSize-1; each entry's heapIndex mirrors
     * its slot and is -1 while it is out of the heap.
     */
    private Entry[] heap;
    /**
     * Holds the same entries as the heap, in the order they were last added, so the first one is
     * the oldest eviction candidate; addToHeap and removeFromHeap keep both in step.
     */
    private Map<Object, Entry> order = new LinkedHashMap<>();
    private int heapSize;
    /**
     * Once heapSize exceeds this, handleNextTimeout evicts the oldest entry even before it
     * expires; adjustable through the MBean.
     */
    private int heapSizeLimit = 32768;
    /**
     * Number of entries currently claimed by a processing context, maintained by Entry.setContext.
     */
    private int dirtyCount;
    private DispatchMap.TimeoutHandler timeoutHandler;
    private DispatchWorker worker;
    private BatchQueue<Batcher.Runnable<BatchAction>> snapshotProcessingQueue;
    /**
     * When set, entries are evicted early while MireRex reports a finalizing activity.
     */
    private boolean fireOnFinalizingActivity;

    DispatchMapInstance(DispatchWorker worker,
                        Class<? extends Protocol> protocolClass,
                        Class<? extends Dispatcher> dispatcherClass,
                        Field field,
                        BatchQueue<Batcher.Runnable<BatchAction>> snapshotProcessingQueue)
    {
        this.worker = worker;
        this.protocolClass = protocolClass;
        this.dispatcherClass = dispatcherClass;
        this.field = field;
        this.snapshotProcessingQueue = snapshotProcessingQueue;
        heap = new Entry[DEFAULT_INITIAL_CAPACITY];
    }

    public void setFireOnFinalizingActivity(boolean fireOnFinalizingActivity) {
        this.fireOnFinalizingActivity = fireOnFinalizingActivity;
    }

    /**
     * A read is recorded as a write of the same value: it adds a revision under the current
     * command, keeping the current expiry, so the key is claimed by this context just as a put
     * would claim it. A missing key yields a fresh Entry and null.
     */
    public Object get(Object key) {
        Entry entry = getEntry(key);
        entry.setValue(entry.getValue(), -1, true);
        return entry.getValue();
    }

    public Object put(Object key, Object value) {
        return put(key, value, -1);
    }

    /**
     * Returns the value visible before the call. A timeout of -1 means no expiry; a removal (null
     * value) cannot carry a timeout, hence the precondition.
     */
    public Object put(Object key, Object value, long timeout) {
        Preconditions.checkArgument(value != null || timeout == -1);
        Entry entry = getEntry(key);
        Object result = entry.getValue();
        entry.setValue(value, timeout, false);
        return result;
    }

    /**
     * When a value is present it is kept and only re-read, which preserves its expiry; the new
     * value and timeout are used only when the current value is null.
     */
    public Object putIfAbsent(Object key, Object value, long timeout) {
        Preconditions.checkArgument(value != null || timeout == -1);
        Entry entry = getEntry(key);
        Object result = entry.getValue();
        if (result != null) {
            entry.setValue(entry.getValue(), -1, true);
        } else {
            entry.setValue(value, timeout, false);
        }
        return result;
    }

    /**
     * Removal is a null-valued revision; the key leaves the map only when that revision is
     * applied.
     */
    public Object remove(Object key) {
        return put(key, null);
    }

    public void setTimeoutHandler(DispatchMap.TimeoutHandler timeoutHandler) {
        this.timeoutHandler = timeoutHandler;
    }

    /**
     * Restores an entry from a persisted item without any running command: the new revision is
     * both current and applied and keeps the snapshot, so a later revert can reload this value. An
     * expiresAt of 0 means no expiry, so such an entry never enters the heap.
     */
    void putInitialValue(DispatchMapItem item, AppStateItem.Snapshot snapshot) {
        Entry entry = new Entry(item.getKey());
        map.put(item.getKey(), entry);
        entry.applied = new Revision();
        entry.revision = entry.applied;
        entry.revision.snapshot = snapshot;
        entry.revision.entry = entry;
        entry.revision.value = item.getValue();
        if (item.getExpiresAt() != 0) {
            entry.expiresAt = entry.revision.expiresAt = item.getExpiresAt();
            addToHeap(entry);
        }
    }

    Set<Object> getKeys() {
        return map.keySet();
    }

    /**
     * Polled by the worker; returns null when nothing is due. Only the heap root can be the first
     * to expire, since it has the smallest expiresAt.
     */
    DispatchTimeoutCommand handleNextTimeout() {
        if (heapSize == 0) {
            return null;
        }
        Entry entry = heap[0];
        // Pops the root by moving the last slot to 0 and sifting it down: with heapSize 3, s
        // becomes 2 and the former heap[2] sinks among two entries; with s 0 the heap had one
        // entry and is now empty. The entry stays in map until the timeout command removes it.
        if (entry.expiresAt <= SystemTime.getMilliseconds()) {
            int s = --heapSize;
            Entry x = heap[s];
            heap[s] = null;
            if (s != 0) {
                siftDown(0, x);
            }
            entry.heapIndex = -1;
            order.remove(entry.key);
        } else if (heapSize > heapSizeLimit ||
                    (fireOnFinalizingActivity && MireRex.getInstance().isFinalizingActivity() && !order.isEmpty()))
        {
            // evict the oldest inserted entry before its expiry
            entry = order.entrySet().iterator().next().getValue();
            removeFromHeap(entry);
        } else {
            return null;
        }
        // The command captures the value now; its execute removes the key through this map under
        // its own context.
        return new DispatchTimeoutCommand(this, entry.key, entry.getValue(), timeoutHandler);
    }

    /**
     * Earliest pending expiry, or null when no entry has one.
     */
    Date getNextTimeout() {
        return heapSize > 0 ? new Date(heap[0].expiresAt) : null;
    }

    Class<? extends Protocol> getProtocolClass() {
        return protocolClass;
    }

    Class<? extends Dispatcher> getDispatcherClass() {
        return dispatcherClass;
    }

    Field getField() {
        return field;
    }

    /**
     * Every lookup, reads included, takes the entry off the timeout heap before the ownership
     * check; applying its next revision puts it back if that revision has an expiry.
     */
    private Entry getEntry(Object key) {
        Entry entry = map.get(key);
        if (entry != null) {
            removeFromHeap(entry);
            // Another context holds an uncommitted revision: the current command is queued on the
            // entry and rerun when that revision applies or reverts, and the exception aborts this
            // attempt.
            if (entry.context != null && entry.context != getCurrentContext()) {
                entry.addPendingCommand(getCurrentCommand());
                throw new DirtyMapItemException(entry, entry.stackTrace);
            }
        }
        // A missing key gets a fresh Entry whose revision value is null, so callers see null.
        if (entry == null) {
            entry = new Entry(key);
            map.put(key, entry);
        }
        return entry;
    }

    /**
     * Removes in O(log n) via heapIndex: the last element fills the hole and sinks; if it did not
     * move down it may be smaller than its new parent, so it is sifted up. Entries with heapIndex
     * -1 are ignored.
     */
    private void removeFromHeap(Entry entry) {
        if (entry.heapIndex == -1) {
            return;
        }
        int s = --heapSize;
        Entry x = heap[s];
        heap[s] = null;
        if (s != entry.heapIndex) {
            siftDown(entry.heapIndex, x);
            if (heap[entry.heapIndex] == x) {
                siftUp(entry.heapIndex, x);
            }
        }
        entry.heapIndex = -1;
        order.remove(entry.key);
    }

    /**
     * The entry is sifted up from the first free slot and appended to order, making it the newest
     * eviction candidate.
     */
    private void addToHeap(Entry entry) {
        int i = heapSize;
        if (i == heap.length) {
            heap = Arrays.copyOf(heap, heap.length << 1);
        }
        siftUp(i, entry);
        heapSize = i + 1;
        order.put(entry.key, entry);
    }

    /**
     * Throws IllegalStateException when no command is executing on the worker, so get, put,
     * putIfAbsent and remove can only be called from inside a running command.
     */
    private DispatchCommand getCurrentCommand() {
        DispatchCommand result = worker.currentCommand;
        if (result == null) {
            throw new IllegalStateException();
        }
        return result;
    }

    private ProcessingContext getCurrentContext() {
        return getCurrentCommand().getContext();
    }

    /**
     * Moves x up from slot k while it expires strictly earlier than its parent, so equal expiries
     * stop the climb; every displaced parent and finally x get their heapIndex updated.
     */
    private void siftUp(int k, Entry x) {
        while (k > 0) {
            int parent = (k - 1) >>> 1;
            Entry e = heap[parent];
            if (x.expiresAt >= e.expiresAt)
                break;
            heap[e.heapIndex = k] = e;
            k = parent;
        }
        heap[x.heapIndex = k] = x;
    }

    /**
     * Slots at or above heapSize/2 are leaves; with heapSize 5 only slots 0 and 1 have children.
     * The earlier-expiring child moves up while it does not expire later than x.
     */
    private void siftDown(int k, Entry x) {
        int half = heapSize >>> 1;
        while (k < half) {
            int child = (k << 1) + 1;
            Entry c = heap[child];
            int right = child + 1;
            if (right < heapSize && heap[right].expiresAt < heap[child].expiresAt)
                c = heap[child = right];
            if (c.expiresAt > x.expiresAt)
                break;
            heap[c.heapIndex = k] = c;
            k = child;
        }
        heap[x.heapIndex = k] = x;
    }

    @Override
    public String getMBeanObjectName(String name) {
        return "org.mirerex:type=DispatchMap,name=" + name;
    }

    @Override
    public Object getMBeanObject() {
        return new Statistics();
    }

    /**
     * One key's state: revision is the newest, possibly uncommitted, revision and applied the last
     * committed one; context and lastCommand identify who wrote the uncommitted one.
     */
    class Entry {
        private Object key;
        private Revision revision;
        private Revision applied;
        private int heapIndex = -1;
        private long expiresAt;
        private ProcessingContext context;
        private DispatchCommand lastCommand;
        private List<DispatchCommand> pendingCommands;
        private Exception stackTrace;

        public Entry(Object key) {
            this.key = Objects.requireNonNull(key);
            this.revision = this.applied = new Revision();
            revision.entry = this;
        }

        /**
         * Never null; an empty list when nothing waits.
         */
        List<DispatchCommand> getPendingCommands() {
            return pendingCommands != null ? pendingCommands : Collections.<DispatchCommand>emptyList();
        }

        void addPendingCommand(DispatchCommand command) {
            if (pendingCommands == null) {
                pendingCommands = new ArrayList<>();
            }
            pendingCommands.add(command);
        }

        public Object getValue() {
            return revision.value;
        }

        /**
         * A second write from the same command overwrites the current revision in place, so one
         * command adds at most one revision per key. For a read the expiry is untouched; otherwise
         * timeout -1 gives 0 and any other timeout gives now plus timeout, e.g. now 1000 and
         * timeout 500 give 1500.
         */
        public void setValue(Object value, long timeout, boolean get) {
            if (lastCommand == getCurrentCommand()) {
                revision.value = value;
                if (!get) {
                    revision.expiresAt = timeout == -1 ? 0 : SystemTime.getMilliseconds() + timeout;
                }
            } else {
                Revision newRevision = new Revision();
                newRevision.entry = this;
                newRevision.value = value;
                if (get) {
                    newRevision.expiresAt = revision.expiresAt;
                } else if (timeout != -1) {
                    newRevision.expiresAt = SystemTime.getMilliseconds() + timeout;
                }
                newRevision.prev = revision;
                revision.next = newRevision;
                revision = newRevision;
                setContext(getCurrentContext());
                lastCommand = getCurrentCommand();
                lastCommand.addDispatchMapEntryRevision(revision);
            }
        }

        /**
         * dirtyCount rises on every change to a non-null context and falls on every reset to null.
         */
        public void setContext(ProcessingContext context) {
            if (this.context != context) {
                dirtyCount = dirtyCount + (context == null ? -1 : 1);
                this.context = context;
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            Class<?> fieldDeclaringClass = DispatchMapInstance.this.field.getDeclaringClass();
            sb.append(fieldDeclaringClass.getSimpleName());
            if (!DispatchMapInstance.this.dispatcherClass.equals(fieldDeclaringClass)) {
                sb.append("(");
                Class enclosingClass = DispatchMapInstance.this.dispatcherClass.getEnclosingClass();
                if (enclosingClass != null) {
                    sb.append(enclosingClass.getSimpleName()).append("$");
                }
                sb.append(DispatchMapInstance.this.dispatcherClass.getSimpleName()).append(")");
            }
            return sb
                    .append(".").append(DispatchMapInstance.this.field.getName())
                    .append("[").append(key).append("]")
                    .toString();
        }
    }

    /**
     * One link in an entry's chain of writes; snapshot is its persisted form, set by takeSnapshot
     * or on load.
     */
    class Revision {
        private Entry entry;
        private Object value;
        private long expiresAt;
        private Revision next;
        private Revision prev;
        private AppStateItem.Snapshot snapshot;

        /**
         * Commits this revision: clears ownership, then either drops the key when the value is
         * null or makes this revision both current and applied, re-adding the entry to the heap if
         * it has an expiry and cutting the chain. Waiting commands are queued again in both cases.
         */
        private void apply() {
            entry.setContext(null);
            if (value == null) {
                map.remove(entry.key);
            } else {
                entry.expiresAt = expiresAt;
                if (expiresAt != 0) {
                    addToHeap(entry);
                }
                entry.applied = this;
                entry.revision = this;
                entry.lastCommand = null;
                prev = null;
                next = null;
                entry.stackTrace = null;
            }
            if (entry.pendingCommands != null) {
                worker.commandQueue.addAll(entry.pendingCommands);
                entry.pendingCommands = null;
            }
        }

        /**
         * Rolls back to prev, whose value is reloaded from its snapshot, or set to null when it
         * has none. When prev is the committed revision it is re-applied, which also clears
         * ownership and restores its expiry; otherwise only the current pointer moves back.
         */
        private void revert() {
            prev.value = prev.snapshot == null ? null : ((DispatchMapItem) prev.snapshot.getItem()).getValue();
            if (prev == entry.applied) {
                prev.apply();
            } else {
                entry.revision = prev;
            }
            entry.lastCommand = null;
            if (entry.pendingCommands != null) {
                worker.commandQueue.addAll(entry.pendingCommands);
                entry.pendingCommands = null;
            }
        }

        /**
         * Nothing is stored when prev has no snapshot and this value is null, i.e. a key created
         * and removed without ever being persisted, nor when the new snapshot equals prev's. Then
         * the revision is applied directly on the worker queue; otherwise a handler is attached so
         * the commit persists and applies it.
         */
        void takeSnapshot(DispatchCommand command, Batcher<BatchAction> batcher) throws IOException {
            if (prev.snapshot != null || value != null) {
                snapshot = new AppStateItem.Snapshot(
                        new DispatchMapItem(DispatchMapInstance.this, entry.key, value, expiresAt),
                        entry.applied.snapshot == null);
                if (!snapshot.equals(prev.snapshot)) {
                    command.addHandler(newHandler());
                    return;
                }
            }
            batcher.add(BatchAction.putNow(worker.runnableQueue, b -> apply()));
        }

        ProcessingContext.Handler newHandler() {
            return new HandlerImpl(this);
        }

        Entry getEntry() {
            return entry;
        }
    }

    /**
     * Commit and rollback hooks for one revision, driven by the processing context of the command
     * that wrote it.
     */
    private class HandlerImpl extends ProcessingContext.Handler {
        private Revision revision;

        private HandlerImpl(Revision revision) {
            this.revision = revision;
        }

        @Override
        public BatchAction apply() {
            if (revision.next == null) {
                return BatchAction.putNow(worker.runnableQueue, b -> revision.apply());
            }
            return null;
        }

        @Override
        public BatchAction revert(BatchAction next) {
            if (revision.prev != null) {
                for (Revision r = revision; r.next != null; r = r.next) {
                    r.next.prev = null;
                }
                revision.prev.next = null;
                BatchAction revertAction = BatchAction.putNow(worker.runnableQueue, batcher -> {
                    revision.revert();
                    if (next != null) {
                        batcher.add(next);
                    }
                });
                // A prev with a value is first deserialized on the snapshot queue so revert can
                // read it; a deserialization error is logged as a DispatchFailureEvent and the
                // revert still runs.
                if (revision.prev.value == null) {
                    return revertAction;
                } else {
                    return BatchAction.putNow(snapshotProcessingQueue, batcher -> {
                        try {
                            revision.prev.snapshot.deserialize();
                            revision.prev.snapshot.checkDeserialized();
                        } catch (IOException e) {
                            Event.log(new DispatchFailureEvent(e), batcher, new Flow.Id());
                        }
                        batcher.add(revertAction);
                    });
                }
            }
            return null;
        }

        @Override
        public void collectAppStateItems(Consumer<AppStateItem.Snapshot> consumer) throws IOException {
            if (revision.next == null &&
                    (revision.entry.applied.snapshot != null || revision.value != null) &&
                    !revision.snapshot.equals(revision.entry.applied.snapshot)) {
                consumer.accept(revision.snapshot);
            }
        }
    }

    /**
     * Live JMX view of this map's counters; setHeapSizeLimit changes the threshold used by the
     * next handleNextTimeout.
     */
    private class Statistics implements StatisticsMBean {
        @Override
        public int getMapSize() {
            return map.size();
        }

        @Override
        public int getHeapSize() {
            return heapSize;
        }

        @Override
        public int getOrderSize() {
            return order.size();
        }

        @Override
        public int getDirtyCount() {
            return dirtyCount;
        }

        @Override
        public int getHeapSizeLimit() {
            return heapSizeLimit;
        }

        @Override
        public void setHeapSizeLimit(int value) {
            heapSizeLimit = value;
        }
    }

    public interface StatisticsMBean {
        public int getMapSize();
        public int getHeapSize();
        public int getOrderSize();
        public int getDirtyCount();
        public int getHeapSizeLimit();
        public void setHeapSizeLimit(int value);
    }
}
