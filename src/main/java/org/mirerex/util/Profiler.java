/*
 * Logs, once a minute from a daemon thread, a ranked table for each registered kind of item, such
 * as queues and workers. Each ItemDef says how to list its items, which metrics to read, and how
 * to rank, filter and format them; MetricDef marks a metric as a current value or as a rate. For
 * rates the previous reading of each item is kept, so the logged figure is the growth since the
 * last round. A total line comes first, then at most 25 entries.
 */
package org.mirerex.util;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Profiler {
  private static final Logger log = LoggerFactory.getLogger(Profiler.class);
  private static final int INTERVAL = 60000;
  private static Map<String, ItemDef<Object>> itemDefs = new LinkedHashMap<>();
  /**
   * Last raw reading of the rate metrics per item; weak keys let items that are no longer
   * referenced drop out.
   */
  private static Map<Object, Long[]> prevValues = new WeakHashMap<>();

  static {
    registerItemDef("Top queues", ArrayBatchQueue.getProfilerItemDef());
    registerItemDef("Top workers", WorkerGroup.getProfilerItemDef());
  }

  private Profiler() {
  }

  /**
   * Starts the background thread; until then nothing is logged.
   */
  public static void init() {
    new ThreadImpl().start();
  }

  private static void registerItemDef(String title, ItemDef itemDef) {
    itemDefs.put(title, itemDef);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void printItemDef(final String title, ItemDef<Object> itemDef) {
    // Keys are metric arrays ordered by the item comparator and values are formatted lines sorted
    // as strings, so items that compare equal share a key and are listed alphabetically.
    TreeMultimap multimap = TreeMultimap.create(itemDef.comparator, String::compareTo);
    long[] totals = new long[itemDef.metricDefs.length];
    for (Object item : itemDef.enumerateFn.get()) {
      // calculate next values:
      Long[] next = new Long[itemDef.metricDefs.length];
      for (int i = 0; i < itemDef.metricDefs.length; i++) {
        MetricDef metricDef = itemDef.metricDefs[i];
        if (metricDef.type == MetricDef.Type.RATE) {
          next[i] = (Long) metricDef.valueFn.apply(item);
        }
      }
      // add to map:
      Long[] prev = prevValues.put(item, next);
      long[] values = new long[itemDef.metricDefs.length];
      for (int i = 0; i < itemDef.metricDefs.length; i++) {
        MetricDef metricDef = itemDef.metricDefs[i];
        if (metricDef.type == MetricDef.Type.RATE) {
          // First sighting reports the full counter, later rounds the difference; e.g. 1500 now
          // and 1200 last round gives 300.
          values[i] = prev == null ? next[i] : next[i] - prev[i];
        } else {
          values[i] = ((Number) metricDef.valueFn.apply(item)).longValue();
        }
        // Totals sum all items, including those the predicate filters out below.
        totals[i] += values[i];
      }
      // add entry:
      if (itemDef.predicate.test(values)) {
        multimap.put(values, itemDef.formatFn.apply(values, itemDef.nameFn.apply(item)));
      }
    }
    // print to log:
    StringBuilder sb = new StringBuilder(title + ":\n");
    sb.append(itemDef.formatFn.apply(totals, "- total -")).append("\n").append("\n");
    Iterator<String> iterator = multimap.values().iterator();
    for (int i = 0; i < 25 && iterator.hasNext(); i++) {
      sb.append(iterator.next()).append("\n");
    }
    log.debug(sb.toString());
  }

  private static class ThreadImpl extends Thread {
    public ThreadImpl() {
      super("Profiler");
      setDaemon(true);
    }

    @Override
    public void run() {
      try {
        //noinspection InfiniteLoopStatement
        while (true) {
          // Sleeps first, so the first report comes one interval after start; an interrupt ends
          // the thread.
          Thread.sleep(INTERVAL);
          printItemDefs();
        }
      } catch (InterruptedException e) {
        log.error("Thread interrupted", e);
      }
    }

    private void printItemDefs() {
      try {
        // An exception stops the current round but not the thread, which tries again next
        // interval.
        itemDefs.forEach((title, itemDef) -> printItemDef(title, itemDef));
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  static class ItemDef<T> {
    private Function<T, String> nameFn;
    private Supplier<Collection<T>> enumerateFn;
    private Comparator<long[]> comparator;
    private Predicate<long[]> predicate;

    private BiFunction<long[], String, String> formatFn;
    private MetricDef<T>[] metricDefs;

    @SafeVarargs
    ItemDef(Function<T, String> nameFn,
            Supplier<Collection<T>> enumerateFn,
            BiFunction<long[], String, String> formatFn,
            MetricDef<T>... metricDefs) {
      // Default ranking is descending by the first metric, listing only items whose first metric
      // is positive.
      this(nameFn, enumerateFn, (v1, v2) -> Long.compare(v2[0], v1[0]), v -> v[0] > 0, formatFn, metricDefs);
    }

    @SafeVarargs
    ItemDef(Function<T, String> nameFn,
            Supplier<Collection<T>> enumerateFn,
            Comparator<long[]> comparator,
            Predicate<long[]> predicate,
            BiFunction<long[], String, String> formatFn,
            MetricDef<T>... metricDefs) {
      this.enumerateFn = enumerateFn;
      this.comparator = comparator;
      this.predicate = predicate;
      this.formatFn = formatFn;
      this.metricDefs = metricDefs;
      this.nameFn = nameFn;
    }
  }

  static class MetricDef<T> {
    private Type type;
    private Function<T, Number> valueFn;

    private MetricDef(Type type, Function<T, Number> valueFn) {
      this.type = type;
      this.valueFn = valueFn;
    }

    /**
     * A value metric may return any Number; printItemDef reads it through longValue.
     */
    static <T> MetricDef<T> value(Function<T, Number> valueFn) {
      return new MetricDef<>(Type.VALUE, valueFn);
    }

    /**
     * A rate metric must return a Long, since printItemDef casts the result directly for diffing.
     */
    static <T> MetricDef<T> rate(Function<T, Number> valueFn) {
      return new MetricDef<>(Type.RATE, valueFn);
    }

    enum Type {VALUE, RATE}
  }

}
