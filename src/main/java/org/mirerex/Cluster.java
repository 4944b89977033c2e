package org.mirerex;

import java.io.IOException;
import java.util.Properties;

import org.mirerex.impl.cluster.ClusterBack;
import org.mirerex.impl.cluster.ClusterBase;
import org.mirerex.impl.cluster.ClusterFront;

/**
 * Allows to configure and initiate clustering
 */
public final class Cluster {

	private static ClusterBase instance;

	private Cluster() {
	}

	public static void startBack(Properties configuration) throws Exception {
		instance = new ClusterBack(configuration);
		instance.start();
	}

	public static void startFront(Properties configuration) throws Exception {
		instance = new ClusterFront(configuration);
		instance.start();
	}

	public static void stop() throws InterruptedException, IOException {
		instance.stop();
	}
}
