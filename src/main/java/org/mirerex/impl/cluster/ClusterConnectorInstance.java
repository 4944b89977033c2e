/*
 * Bridges one protocol connector to the cluster back end by turning messages into
 * InterconnectProtocol records and back. putOutgoingNow encodes each Outgoing and queues it with
 * its callback on outgoingQueue, which package code reaches through getOutgoingQueue. Incoming
 * records go into the batcher from getIncomingBatcher, whose sink is putIncomingNow; it decodes
 * the message and error and queues the results for takeIncoming. setConfig stores the config and
 * asks the cluster to send the setup record that getConnectorSetup builds.
 */
package org.mirerex.impl.cluster;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.mirerex.proto.InterconnectProtocol;
import org.mirerex.protocol.ConnectorInstance;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.Protocol;
import org.mirerex.protocol.ProtocolException;
import org.mirerex.util.ArrayBatchQueue;
import org.mirerex.util.Batcher;
import org.mirerex.util.Config;
import org.mirerex.util.Pair;
import org.mirerex.util.UnexpectedException;
import org.mirerex.util.WorkerGroup;

public class ClusterConnectorInstance implements ConnectorInstance
{
	// what a serialized exception holds besides exceptions: its stack trace and the list of suppressed ones
	private static final Set<Class<?>> ERROR_PARTS = Set.of(StackTraceElement[].class, StackTraceElement.class,
			ArrayList.class, Object[].class, Collections.emptyList().getClass());

	private Protocol protocol;
	private ClusterBack cluster;

	private Config config;

	private ArrayBatchQueue<Incoming> incomingQueue;
	private ArrayBatchQueue<Pair<InterconnectProtocol.Outgoing, Outgoing.Callback>> outgoingQueue;

	/**
	 * Raw parser taken from the protocol's incoming message class, so parsed messages come back as
	 * Object.
	 */
	private Parser parser;
	private Batcher<InterconnectProtocol.Incoming> incomingBatcher;

	public ClusterConnectorInstance(Protocol protocol, ClusterBack cluster)
	{
		this.protocol = protocol;
		this.cluster = cluster;

		try
		{
			// get(null) reads the static PARSER field; a class without an accessible one makes the
			// constructor throw UnexpectedException.
			parser = (Parser) protocol.getConnectorIncomingMessageClass().getField("PARSER").get(null);
		}
		catch (IllegalAccessException | NoSuchFieldException e)
		{
			throw new UnexpectedException(e);
		}

		this.incomingQueue = new ArrayBatchQueue<>(Incoming.class);
		this.outgoingQueue = new ArrayBatchQueue<>(Pair.getParameterizedClass(), cluster.getRouteWorker());

		this.incomingBatcher = new Batcher<>(this::putIncomingNow, InterconnectProtocol.Incoming.class);

		// Registration comes after every field is set, so the cluster gets an instance whose
		// queues, parser and batcher already exist.
		cluster.addConnectorInstance(this);
	}

	public boolean isForLocalFront()
	{
		return protocol.isForLocalFront();
	}

	@Nonnull
	@Override
	public Incoming[] takeIncoming() throws InterruptedException
	{
		return incomingQueue.take();
	}

	@Override
	public void putOutgoingNow(Outgoing[] outgoings)
	{
		final int count = outgoings.length;

		// The buffer is sized to the input, so an empty array puts a count of zero.
		Pair<InterconnectProtocol.Outgoing, Outgoing.Callback>[] buffer = Pair.newArray(count);

		// Same name as getProtocolClassName and the setup record's protocolClass.
		String protocolClassName = protocol.getClass().getName();

		for (int i = 0; i < count; i++)
		{
			Outgoing outgoing = outgoings[i];

			InterconnectProtocol.Outgoing.Builder builder = InterconnectProtocol.Outgoing.newBuilder()
					.setId(outgoing.getId())
					.setProtocolClass(protocolClassName)
					.setExpiresAt(outgoing.getExpiresAt());

			// Fields left unset stay absent in the record, so hasCorrelation and hasData are false
			// on the reading side and map back to null.
			if (outgoing.getCorrelation() != null)
			{
				builder.setCorrelation(getCorrelation(outgoing));
			}

			if (outgoing.getMessage() != null)
			{
				builder.setData(getMessage(outgoing));
			}

			// The callback travels beside the record in the pair, not inside it.
			buffer[i] = Pair.wrap(builder.build(), outgoing.getCallback());
		}

		outgoingQueue.putNow(buffer, count);
	}

	@Override
	public void start(WorkerGroup workerGroup)
	{
	}

	@Override
	public void setConfig(Config config)
	{
		this.config = config;
		// Each call resends the setup, built from the config just stored.
		cluster.sendConnectorSetup(this);
	}

	Batcher<InterconnectProtocol.Incoming> getIncomingBatcher()
	{
		return incomingBatcher;
	}

	ArrayBatchQueue<Pair<InterconnectProtocol.Outgoing, Outgoing.Callback>> getOutgoingQueue()
	{
		return outgoingQueue;
	}

	String getProtocolClassName()
	{
		return protocol.getClass().getName();
	}

	/**
	 * Only the first count entries are read; the array may be longer.
	 */
	private void putIncomingNow(InterconnectProtocol.Incoming[] incomings, int count)
	{
		Incoming[] buffer = new Incoming[count];

		for (int i = 0; i < count; i++)
		{
			InterconnectProtocol.Incoming incoming = incomings[i];

			// A parse or error-decoding failure throws out of the loop before putNow, so none of
			// the batch is queued.
			buffer[i] = new Incoming<>(incoming.getId(), getCorrelation(incoming), getMessage(incoming),
					getError(incoming), incoming.getTimestamp());
		}

		incomingQueue.putNow(buffer, count);
	}

	private Correlation getCorrelation(InterconnectProtocol.Incoming incoming)
	{
		InterconnectProtocol.Correlation sc = incoming.getCorrelation();
		// The correlation is read before hasCorrelation is checked, but that value is dropped when
		// the flag is false; a missing frontId becomes null.
		return !incoming.hasCorrelation() ? null : new Correlation(sc.getId(), sc.hasFrontId() ? sc.getFrontId() : null);
	}

	private InterconnectProtocol.Correlation getCorrelation(Outgoing outgoing)
	{
		Correlation sc = outgoing.getCorrelation();

		// The caller already checks for null, but this method also returns null for it.
		if (sc != null)
		{
			InterconnectProtocol.Correlation.Builder builder = InterconnectProtocol.Correlation.newBuilder()
					.setId(sc.getId());

			if (sc.getFrontId() != null)
			{
				builder.setFrontId(sc.getFrontId());
			}

			return builder.build();
		}
		else
		{
			return null;
		}
	}

	private Object getMessage(InterconnectProtocol.Incoming incoming)
	{
		try
		{
			// Missing data gives a null message; bytes that don't parse become a RuntimeException.
			return incoming.hasData() ? parser.parseFrom(incoming.getData()) : null;
		}
		catch (InvalidProtocolBufferException e)
		{
			throw new RuntimeException(e);
		}
	}

	private ByteString getMessage(Outgoing outgoing)
	{
		try
		{
			// The message must be a MessageLite; any other type throws ClassCastException, which
			// the IOException catch doesn't cover.
			MessageLite message = (MessageLite) outgoing.getMessage();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			message.writeTo(baos);

			return ByteString.copyFrom(baos.toByteArray());
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	private ProtocolException getError(InterconnectProtocol.Incoming incoming)
	{
		if (!incoming.hasError()) return null;

		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(incoming.getError().toByteArray());

			ObjectInputStream ois = new ObjectInputStream(bais);
			// A null serialClass marks the filter's depth, reference and array-length checks,
			// which all pass; otherwise only Throwable subtypes and ERROR_PARTS classes are
			// allowed, so an exception holding a HashMap field is rejected and surfaces as a
			// RuntimeException.
			ois.setObjectInputFilter(info -> info.serialClass() == null || Throwable.class.isAssignableFrom(info.serialClass())
					|| ERROR_PARTS.contains(info.serialClass()) ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED);

			// A Throwable that is not a ProtocolException fails this cast with an uncaught
			// ClassCastException.
			return (ProtocolException) ois.readObject();
		}
		catch (IOException | ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}
	}

	public InterconnectProtocol.ConnectorSetup getConnectorSetup()
	{
		InterconnectProtocol.ConnectorSetup.Builder builder = InterconnectProtocol.ConnectorSetup.newBuilder()
				.setProtocolClass(protocol.getClass().getName())
				.setConnectorClass(protocol.getConnectorClass().getName())
				.setConnectorOutgoingMessageClass(protocol.getConnectorOutgoingMessageClass().getName())
				.setRestrainsIncoming(protocol.restrainsIncoming());

		// With no config yet, the setup has no properties.
		if (config != null)
		{
			for (Map.Entry<String, Serializable> entry : config.getMap().entrySet())
			{
				Serializable value = entry.getValue();

				// only numbers, booleans and strings are passed on, as strings
				if (value instanceof Number || value instanceof Boolean)
				{
					// For example, Integer 5 is sent as "5" and true as "true", while a List value
					// is skipped.
					value = value.toString();
				}
				else if (!(value instanceof String))
				{
					continue;
				}

				// By this point value is always a String, either as given or from toString.
				builder.addProperty(InterconnectProtocol.Property.newBuilder()
						.setName(entry.getKey())
						.setValue((String) value));
			}
		}

		return builder.build();
	}
}
