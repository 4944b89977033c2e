package org.mirerex.impl.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class JournalRecordTest {

    @Test
    public void recordClearedForARetriedTransactionEncodesItsNewContent() throws Exception {
        JournalRecord record = new JournalRecord();
        record.addIncomingId(1);
        record.setSerializedItems(new byte[]{1, 1});
        record.getData();

        record.clear();
        record.addIncomingId(2);
        record.addOutgoingId(3);
        record.setSerializedItems(new byte[]{2});
        JournalRecord stored = new JournalRecord(7, record.getData());
        stored.decodeData();
        assertEquals(List.of(2L), stored.getIncomingIds());
        assertEquals(List.of(3L), stored.getOutgoingIds());
        assertArrayEquals(new byte[]{2}, stored.getSerializedItems());
    }
}
