package org.mirerex.impl.dispatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.mirerex.protocol.Dispatcher;
import org.mirerex.protocol.Protocol;
import org.mirerex.util.SystemTime;

public class DispatchMapInstanceTest {
    /**
     * only its reflected Field is handed to the map
     */
    private static Object field;

    @Test
    public void timeoutHeapKeepsOrderWhenOldestEntriesAreEvicted() throws Exception {
        DispatchMapInstance map = new DispatchMapInstance(null, Protocol.class, Dispatcher.class,
            DispatchMapInstanceTest.class.getDeclaredField("field"), null);
        List<Long> remaining = new ArrayList<>();
        // an hour ahead, so nothing expires during the test and only the heap limit removes
        // entries
        long base = SystemTime.getMilliseconds() + 3_600_000;
        // the first entry ends on a leaf; evicting it moves the last one (base+2) there, under base+3
        for (long offset : new long[] {4, 0, 1, 3, 5, 6, 2}) {
            remaining.add(base + offset);
        }
        for (Long expiresAt : remaining) {
            map.putInitialValue(new DispatchMapItem(map, expiresAt, "v", expiresAt), null);
        }

        // with a heap limit of 0 every call evicts the oldest inserted entry before its expiry
        ((DispatchMapInstance.StatisticsMBean) map.getMBeanObject()).setHeapSizeLimit(0);
        while (!remaining.isEmpty()) {
            // the next timeout must stay the smallest expiry left, though entries go in insertion
            // order
            Assert.assertEquals(Collections.min(remaining).longValue(), map.getNextTimeout().getTime());
            Assert.assertNotNull(map.handleNextTimeout());
            remaining.remove(0);
        }
        // an empty map has no next timeout
        Assert.assertNull(map.getNextTimeout());
    }
}
