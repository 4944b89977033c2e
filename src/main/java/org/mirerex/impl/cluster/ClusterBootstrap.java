/*
 * Bootstrap backed by a ClusterBack: the database and journal tail come from it, and connector
 * instances are built over it. A map of initial application-state snapshots is handed out to
 * consumers on demand.
 */
package org.mirerex.impl.cluster;

import java.util.Iterator;
import java.util.Map;

import org.mirerex.AppStateItem;
import org.mirerex.Bootstrap;
import org.mirerex.Database;
import org.mirerex.impl.persistence.JournalTail;
import org.mirerex.protocol.ConnectorInstance;
import org.mirerex.protocol.Protocol;
import org.mirerex.util.Pair;

public class ClusterBootstrap implements Bootstrap
{
	private ClusterBack clusterBack;
	private Map<Object, Pair<Long, AppStateItem.Snapshot>> initialAppState;

	public ClusterBootstrap(ClusterBack clusterBack, Map<Object, Pair<Long, AppStateItem.Snapshot>> initialAppState)
	{
		this.clusterBack = clusterBack;
		this.initialAppState = initialAppState;
	}

	@Override
	public ConnectorInstance newConnectorInstance(Protocol protocol)
	{
		// A protocol flagged for a local front is refused when the cluster has no local front
		// nodes, so it fails at creation rather than later.
		if (protocol.isForLocalFront() && !clusterBack.haveLocalFrontNodes())
		{
			throw new RuntimeException("Local front required for protocol " + protocol.getClass().getName());
		}

		return new ClusterConnectorInstance(protocol, clusterBack);
	}

	@Override
	public Database getDatabase()
	{
		return clusterBack.getDatabase();
	}

	@Override
	public JournalTail getJournalTail()
	{
		return clusterBack.getJournalTail();
	}

	@Override
	public synchronized void applyInitialAppState(AppStateItemSnapshotConsumer consumer)
	{
		// Each snapshot the consumer accepts is removed through the iterator, so later calls offer
		// only the rejected ones. Synchronized stops two calls from iterating and removing at
		// once.
		Iterator<Pair<Long, AppStateItem.Snapshot>> it = initialAppState.values().iterator();

		while (it.hasNext())
		{
			AppStateItem.Snapshot itemSnapshot = it.next().getRight();

			if (consumer.accept(itemSnapshot))
			{
				it.remove();
			}
		}
	}

	@Override
	public void stop()
	{
	}
}
