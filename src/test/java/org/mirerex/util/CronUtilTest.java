/*
 * Checks that the cron expression CronUtil builds from the current moment passes CronUtil's own
 * validation.
 */
package org.mirerex.util;

import org.junit.Test;

public class CronUtilTest {

    @Test
    public void timestampScheduleIsValid() {
        CronUtil.checkValid(CronUtil.toCron(new java.util.Date()));
    }
}
