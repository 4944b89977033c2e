/*
 * Offers the wall clock in milliseconds and a cheaper coarse counter that a daemon thread raises
 * by 100 per sleep, starting from zero when the counter is first read.
 */
package org.mirerex.util;

public class SystemTime {

    public static long getMilliseconds() {
        return System.currentTimeMillis();
    }

    // coarse counter advanced by a background thread
    public static long getTickedMilliseconds() {
        return TickThread.tickedMilliseconds;
    }

    private SystemTime() {
    }

    private static class TickThread extends Thread {
        private static final long INTERVAL = 100;
        static {
            new TickThread().start();
        }
        private static volatile long tickedMilliseconds;

        public TickThread() {
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                while(true) {
                    Thread.sleep(INTERVAL);
                    // Adds the fixed interval, not measured time, so any oversleep makes the count
                    // trail real elapsed time.
                    tickedMilliseconds += INTERVAL;
                }
            }
            catch (InterruptedException ignore) { }
        }
    }
}
