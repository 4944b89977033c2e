package org.mirerex.util;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flake is 64-bit id generator.
 *
 *  1. First bit is the sign bit, next 15 bits are 'days since January 1, 2014 (unix day 16071)'.
 *  2. Next 16 bits stay the same between all Flakes generated on the same
 *     instance of application, and are randomly generated every restart.
 *  3. Last 32 bits are a global atomic counter; each generator acquires blocks
 *     of 1024 values from it and uses them one by one.
 */
public class Flake {
  private static final long MILLIS_IN_DAY = 24L * 60L * 60L * 1000L;
  private static final long UNIX_DAY_2014_JAN_1  = 16071L;
  private static final long BLOCK_SIZE = 1024L;

  private static final int BITS_DAY = 15; // except first  bit
  private static final int BITS_START_ID = 16; // unsigned
  private static final int BITS_COUNTER = 32; // unsigned

  private static final Logger log = LoggerFactory.getLogger(Flake.class);
  private static long appStartIdBits; // unique ID for this instance of application
  private static AtomicLong globalCounter; // 32-bit sequence
  private static volatile long dayBits; // day bits set to a current day
  private static final ThreadLocal<Flake> threadLocal = ThreadLocal.withInitial(Flake::new);

  // state of this generator
  private long lastUsedCounter;
  private long lastAcquiredCounter;
  private long threadId;

  static {
    SecureRandom secureRandom = new SecureRandom();

    int appStartId = secureRandom.nextInt(1 << BITS_START_ID);
    appStartIdBits = (long)appStartId << 32;

    long counter = secureRandom.nextLong();
    globalCounter = new AtomicLong(counter & (0xffff_ffffL));

    // update dayBits
    new DayBitsUpdateThread().start();
  }

  /**
   * To instantiate use {@link #newThreadLocalInstance()}.
   */
  private Flake() {
  }

  public long nextLong() {
    return nextLong0(dayBits);
  }

  public long nextLong(long parentId) {
    long dayBits = parentId & 0x7FFF000000000000L;
    return nextLong0(dayBits);
  }

  private long nextLong0(long dayBits) {
    if (Thread.currentThread().getId() != threadId) {
      if (threadId != 0) {
        throw new RuntimeException("Flake is not thread safe. Use Flake.getThreadLocalInstance()");
      }
      threadId = Thread.currentThread().getId();
    }
    if (lastUsedCounter == lastAcquiredCounter) {
      // acquire a new block of BLOCK_SIZE values from the global counter when the current one is exhausted
      lastAcquiredCounter = globalCounter.addAndGet(BLOCK_SIZE);
      lastUsedCounter = lastAcquiredCounter - BLOCK_SIZE;
    }

    long result = dayBits;
    result |= appStartIdBits;
    result |= (++lastUsedCounter) & 0xffff_ffffL; // 4 bytes unsigned integer
    return result;
  }

  public static Flake newThreadLocalInstance() {
    return new Flake();
  }

  public static long staticNextLong() {
    return threadLocal.get().nextLong();
  }

  public static long staticNextLong(long parentId) {
    return threadLocal.get().nextLong(parentId);
  }

  /**
   * Take the first 15 bits from id for days since "2014-01-01"
   * and add to unix_day_0 (2014-01-01) to get the date.
   */
  public static LocalDate dateForId(long id) {
    return LocalDate.ofEpochDay(epochDaysForId(id));
  }


  private static long epochDaysForId(long id) {
    return (id >> 48) + UNIX_DAY_2014_JAN_1;
  }

  private static long midnightMillisForId(long id) {
    return epochDaysForId(id) * MILLIS_IN_DAY;
  }


  /**
   * Minimum possible id that will be generated during day specified.
   */
  public static long minForDate(LocalDate date){
    return dayBitsForInstant(date.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli());
  }

  private static long dayBitsForInstant(long instantMillis) {
    long day = instantMillis / MILLIS_IN_DAY - UNIX_DAY_2014_JAN_1; // days since 2014-01-01
    return (day & 0x0000_0000_0000_7fffL) << 48;
  }

  private static class DayBitsUpdateThread extends Thread {

    private DayBitsUpdateThread() {
      setDaemon(true);
      updateDayBits(System.currentTimeMillis());
    }

    @Override
    public void run() {
      try {
        while (true) {
          long now = System.currentTimeMillis();
          updateDayBits(now);
          Thread.sleep(1000 - now % 1000);
        }
      } catch (InterruptedException e) {
        log.error("Thread interrupted", e);
      }
    }

    private static void updateDayBits(long now) {
      dayBits = dayBitsForInstant(now);
    }
  }
}
