/*
 * Hands out increasing long values for named sequences from memory and stores the high-water mark
 * of each in the fr_autokey table. getNextValue increments an in-memory counter and, when the
 * result passes the value known to be stored, registers a handler with the current
 * ProcessingContext. At commit the batched values are written with SQL, and apply then raises the
 * in-memory stored value. init must run first to load the existing rows, since getNextValue reads
 * the sequences map it creates.
 */
package org.mirerex.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.mirerex.Database;
import org.mirerex.ProcessingContext;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchActionEx;
import org.mirerex.util.BatcherEx;
import org.mirerex.util.CopyOnWriteHashMap;
import org.mirerex.util.SystemTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutokeyImpl{
	private static final boolean EXTEND_ENABLED = false;
	private static final int EXTEND_INTERVAL = 10 * 1000;
	private static final int EXTEND_LIMIT = 64 * 1024;
	private static final BatcherEx.ProcessorEx<Value, ProcessingContext.CommitContext, SQLException> COMMIT = AutokeyImpl::commit;
	private static final BatcherEx.Processor<Value, RuntimeException> APPLY = AutokeyImpl::apply;
	private static final Logger log = LoggerFactory.getLogger(AutokeyImpl.class);

	/**
	 * Keyed by sequence name; replaced as a whole in init and added to by getSequence.
	 */
	private static Map<String, Sequence> sequences;
	
	static void init() throws SQLException, InterruptedException{
		Database.getInstance().queryWithRetry(c -> {
			Map<String, Sequence> map = new HashMap<>();
			try(Statement s = c.createStatement()){
				try(ResultSet r = s.executeQuery("select name, value from fr_autokey")){
					while(r.next()){
						String name = r.getString(1);
						map.put(name, new Sequence(name, r.getLong(2)));
					}
				}
			}
			// Assigned only after every row has been read, so a failure partway through the read
			// leaves the previous map in place.
			sequences = new CopyOnWriteHashMap<>(map);
		});
	}
	
	public static long getNextValue(String sequenceName){
		Sequence sequence = getSequence(sequenceName);
		// The counter is raised before anything is stored, so values stay unique in this process
		// even if the commit later fails; a sequence loaded at 100 hands out 101 first.
		long result = sequence.lastUsedValue.incrementAndGet();
		log.trace("Get {}: {}", sequenceName, result);

		Value value = new Value(sequence, result);
		// Only values beyond the stored mark need writing; the handler adds this value to the
		// context's commit and apply batches.
		if(value.value > sequence.databaseValue.get()){
			ProcessingContext.getCurrent().addHandler(new ProcessingContext.Handler(){
				@Override
				public BatchActionEx<?, ProcessingContext.CommitContext, SQLException> commit(){
					return new BatchActionEx<>(value, COMMIT, COMMIT);
				}
				
				@Override
				public BatchAction apply(){
					return new BatchAction<>(value, APPLY, APPLY);
				}
			});
		}
		
		return result;
	}
			
	private static Sequence getSequence(String sequenceName){
		// An unknown name starts at 0, so its first value is 1 and commit treats it as having no
		// row yet. putIfAbsent settles a race between two first callers so both share one counter.
		Sequence sequence = sequences.get(sequenceName);
		if(sequence == null){
			sequence = new Sequence(sequenceName, 0);
			Sequence concurrent = sequences.putIfAbsent(sequenceName, sequence);
			if(concurrent != null){
				sequence = concurrent;
			}
		}
		return sequence;
	}
	
	private static void commit(Value[] values, int count, ProcessingContext.CommitContext context) throws SQLException{
		boolean insertRequired = false;
		// TreeMap keeps one entry per sequence holding its highest value, and iterates names in
		// sorted order. For A=5, A=7 and B=3, with A stored at 4 and B at 0, it holds A=7 and B=3,
		// and an insert is needed.
		Map<String, Value> maxValues = new TreeMap<>();
		for(int i=0; i<count; i++){
			Value value = values[i];
			long databaseValue = value.sequence.databaseValue.get();
			if(value.value > databaseValue){
				// A stored value of 0 marks a sequence without a row.
				insertRequired |= databaseValue == 0; 
				maxValues.compute(value.sequence.name, (k, prev) -> prev == null || prev.value < value.value ? value : prev);
			}
		}
		if(maxValues.isEmpty()){
			return;
		}
		
		if(insertRequired){
			boolean postgres = "PostgreSQL".equals(context.getConnection().getMetaData().getDatabaseProductName());
			// The insert adds a row only when none exists yet; PostgreSQL takes the select without
			// a table and adds on conflict do nothing, while other databases select from dual.
			try(PreparedStatement s = context.getConnection().prepareStatement("insert into fr_autokey(name, value) select ?, ? " +
					(postgres ? "" : "from dual ") +
					"where not exists(select * from fr_autokey where name = ?)" + (postgres ? " on conflict do nothing" : ""))){
				for(Value value: maxValues.values()){
					if(value.sequence.databaseValue.get() != 0){
						continue;
					}
					log.trace("Insert {}: {}", value.sequence.name, value.value);
					s.setString(1, value.sequence.name);
					s.setLong(2, value.value);
					s.setString(3, value.sequence.name);
					s.addBatch();
				}
				s.executeBatch();
			}catch(SQLException e){
				if(!Database.isDuplicateKeyError(e)){
					throw e;
				}
			}
		}
		// The value < ? condition only ever raises the stored value, so a stale or repeated commit
		// cannot lower it, and a row just inserted with the same value is left as it is.
		try(PreparedStatement s = context.getConnection().prepareStatement("update fr_autokey set value = ? where name = ? and value < ?")){
			for(Value value: maxValues.values()){
				log.trace("Update {}: {}", value.sequence.name, value.value);
				s.setLong(1, value.value);
				s.setString(2, value.sequence.name);
				s.setLong(3, value.value);
				s.addBatch();
			}
			s.executeBatch();
		}
	}
	
	private static void apply(Value[] values, int count){
		for(int i=0; i<count; i++){
			Value value = values[i];
			// Runs after the commit; taking the maximum keeps databaseValue from dropping when
			// batches apply out of order, and later values at or below it are not written again.
			value.sequence.databaseValue.updateAndGet(v -> Math.max(v, value.value));
		}
	}
	
	@SuppressWarnings("unused")
	private static void extendAhead(Value value){
		Sequence sequence = value.sequence;
		long extendThreshold = sequence.extendThreshold.get();
		if(value.value > extendThreshold){
			long delta = sequence.extendBy.get();
			if(sequence.extendThreshold.compareAndSet(extendThreshold, extendThreshold + delta)){
				value.value = Math.max(value.value, extendThreshold + delta*2);
				log.trace("Extend {}: {} (+{}, {})", sequence.name, value.value, delta, extendThreshold + delta);

				long now = SystemTime.getMilliseconds();
				if(now - sequence.extendedAt.get() < EXTEND_INTERVAL){
					sequence.extendBy.updateAndGet(v -> Math.min(v*2, EXTEND_LIMIT));
				} else{
					sequence.extendBy.updateAndGet(v -> Math.max(v/2, 1));
				}
				sequence.extendedAt.set(now);
			}
		}
	}

	private static class Sequence{
		private String name;
		/**
		 * Last value handed out; it starts at the stored value, so numbering resumes after it.
		 */
		private AtomicLong lastUsedValue;
		/**
		 * Highest value known to be stored; 0 means no row exists yet.
		 */
		private AtomicLong databaseValue;
		private AtomicLong extendThreshold;
		private AtomicLong extendBy;
		private AtomicLong extendedAt;
		
		private Sequence(String name, long databaseValue){
			this.name = name;
			this.lastUsedValue = new AtomicLong(databaseValue);
			this.databaseValue = new AtomicLong(databaseValue);
			this.extendThreshold = new AtomicLong(databaseValue);
			this.extendBy = new AtomicLong(1);
			this.extendedAt = new AtomicLong();
		}
	}

	private static class Value{
		private Sequence sequence;
		private long value;
		
		private Value(Sequence sequence, long value){
			this.sequence = sequence;
			this.value = value;
		}
	}
}
