/*
 * Keeps a static stack of started back and front cluster roles, each built from the given
 * properties and started at once; stop() pops and stops them in reverse start order.
 */
package org.mirerex;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;

import org.mirerex.impl.cluster.ClusterBack;
import org.mirerex.impl.cluster.ClusterBase;
import org.mirerex.impl.cluster.ClusterFront;

/**
 * Allows to configure and initiate clustering
 */
public final class Cluster {

	private static final Deque<ClusterBase> instances = new ArrayDeque<>();

	private Cluster() {
	}

	public static synchronized void startBack(Properties configuration) throws Exception {
		// The instance is pushed before start(), so one whose start fails is still stopped by
		// stop().
		instances.push(new ClusterBack(configuration));
		instances.peek().start();
	}

	public static synchronized void startFront(Properties configuration) throws Exception {
		instances.push(new ClusterFront(configuration));
		instances.peek().start();
	}

	public static synchronized void stop() throws InterruptedException, IOException {
		while (!instances.isEmpty()) {
			instances.pop().stop();
		}
	}
}
