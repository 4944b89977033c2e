/*
 * Base for logged events: each captures its creation time, a level and an optional exception.
 * log() wraps an event in a handler that is added to a ProcessingContext. The handler debug-logs
 * the event and stamps it with the flow id when created. On commit the handler yields a batch
 * action handled by EventCommitProcessor.
 */
package org.mirerex;

import java.sql.SQLException;

import org.mirerex.impl.EventCommitProcessor;
import org.mirerex.persistence.PersistentEnum;
import org.mirerex.util.BatchAction;
import org.mirerex.util.BatchActionEx;
import org.mirerex.util.Batcher;
import org.mirerex.util.SystemTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exception could be attached to this event
 */
public abstract class Event {
	private static final Logger log = LoggerFactory.getLogger(Event.class);
	/**
	 * Set when the event object is created, not when it is logged or committed.
	 */
	private long timestamp = SystemTime.getMilliseconds();
	private Level level;
	private Flow.Id flowId;
	private Throwable exception;

	protected Event(Level level) {
		this.level = level;
	}

	protected Event(Level level, Throwable e) {
		this.level = level;
		this.exception = e;
	}

	/**
	 * Uses the current processing context and the current flow id.
	 */
	public static void log(Event event) {
		ProcessingContext.getCurrent().addHandler(new HandlerImpl(event, Flow.getId()));
	}
	public static void log(Event event, Batcher<BatchAction> batcher, Flow.Id flowId) {
		// A fresh context is committed right away, and its result is queued in the given batcher.
		ProcessingContext context = ProcessingContext.newInstance();
		context.addHandler(new HandlerImpl(event, flowId));
		batcher.add(context.commit());
	}
	public static void log(Event event, ProcessingContext context, Flow.Id flowId) {
		context.addHandler(new HandlerImpl(event, flowId));
	}

	public Flow.Id getFlowId() {
		return flowId;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Throwable getException() {
		return exception;
	}

	public Level getLevel() {
		return level;
	}

	@Override
	public String toString() {
		return level.name() + " " + getClass().getName();
	}

	public enum Level implements PersistentEnum<Integer> {
		/**
		 * These codes are the persisted values of each level.
		 */
		INFO(0), WARN(1), ERROR(2);
		private int code;

		Level(int code) {
			this.code = code;
		}

		@Override
		public Integer getCode() {
			return code;
		}
	}

	private static class HandlerImpl extends ProcessingContext.Handler {
		private Event event;

		private HandlerImpl(Event event, Flow.Id flowId) {
			Event.log.debug(event.toString(), event.exception);
			this.event = event;
			// The flow id is written into the event itself, so logging one event twice leaves it
			// with the later flow id.
			this.event.flowId = flowId;
		}

		@Override
		public BatchActionEx<?, ProcessingContext.CommitContext, SQLException> commit() {
			return new BatchActionEx<>(event, Event.class, EventCommitProcessor.class, EventCommitProcessor::new);
		}
	}
}
