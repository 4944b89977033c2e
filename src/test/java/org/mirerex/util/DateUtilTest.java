/*
 * Fixes the default time zone to Asia/Tokyo for this class and checks that DateUtil.isToday
 * accepts both the first second and the last second of the local day.
 */
package org.mirerex.util;

import static org.junit.Assert.assertTrue;

import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DateUtilTest {

    /**
     * This is read when the class loads, before setUp changes the zone, so tearDown can give later
     * tests in the same JVM their zone back.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @BeforeClass
    public static void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    @AfterClass
    public static void tearDown() {
        TimeZone.setDefault(ZONE);
    }

    @Test
    public void todayIsTheLocalDay() {
        String today = DateUtil.format(new Date(), DateTimeFormatter.ISO_LOCAL_DATE);
        // The day is formatted in the same zone, so 00:00:00 and 23:59:59 are the two edges of
        // today.
        assertTrue(DateUtil.isToday(DateUtil.parse(today + "T00:00:00", DateTimeFormatter.ISO_LOCAL_DATE_TIME)));
        assertTrue(DateUtil.isToday(DateUtil.parse(today + "T23:59:59", DateTimeFormatter.ISO_LOCAL_DATE_TIME)));
    }
}
