/*
 * Two checks on the journal classes. The first shows that a JournalRecord, once encoded, then
 * cleared and refilled, encodes only its new ids and items. The second shows that a JournalTail
 * holding records up to index 201 applies them all after start, with no further records put.
 */
package org.mirerex.impl.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.mirerex.util.WorkerGroup;

public class JournalRecordTest {

    @Test
    public void recordClearedForARetriedTransactionEncodesItsNewContent() throws Exception {
        JournalRecord record = new JournalRecord();
        record.addIncomingId(1);
        record.setSerializedItems(new byte[]{1, 1});
        // Encoding once before clear() lets the test show that clearing drops the earlier incoming
        // id and items from the next encoding.
        record.getData();

        record.clear();
        record.addIncomingId(2);
        record.addOutgoingId(3);
        record.setSerializedItems(new byte[]{2});
        // The decoded record is built only from the bytes getData returned, so its lists must hold
        // just id 2, id 3 and the single byte.
        JournalRecord stored = new JournalRecord(7, record.getData());
        stored.decodeData();
        assertEquals(List.of(2L), stored.getIncomingIds());
        assertEquals(List.of(3L), stored.getOutgoingIds());
        assertArrayEquals(new byte[]{2}, stored.getSerializedItems());
    }

    @Test
    public void archivalIndexReachedWithFewNewBytesIsAppliedWithoutFurtherRecords() throws Exception {
        JournalTail tail = new JournalTail(record -> {}, null, new LinkedHashMap<>(), 0, true);
        long index;
        // Indices are allocated until 201 is handed out, and each record carries a single byte of
        // data.
        do {
            index = tail.allocateRecordIndex();
            tail.put(new JournalRecord(index, new byte[1]), List.of());
        } while (index < 201);
        WorkerGroup workerGroup = new WorkerGroup("JournalTailTest");
        tail.start(workerGroup);
        try {
            // The loop polls up to 100 times at 50 ms, about 5 seconds, and stops early once index
            // 201 is applied.
            for (int i = 0; i < 100 && tail.getAppliedRecordIndex() < 201; i++) {
                Thread.sleep(50);
            }
            assertEquals(201, tail.getAppliedRecordIndex());
        } finally {
            workerGroup.stop();
        }
    }
}
