package com.ralnoro.fcs.search;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * Holds one connection to a ZooKeeper ensemble, used to read the live Solr nodes.
 */
final class ZKConnector {
	/**
	 * Both values are in milliseconds. The session timeout goes to ZooKeeper; the connect timeout
	 * bounds the wait in connect.
	 */
	private static final int SESSION_TIMEOUT = 10000;
	private static final long CONNECT_TIMEOUT = 3000L;

	private ZooKeeper zooKeeper = null;

	/**
	 * Connects and waits until the session is established.
	 *
	 * @param hosts the ensemble address, e.g. host1:2181,host2:2181
	 * @throws IOException if no connection is made within the connect timeout
	 */
	void connect(final String hosts) throws IOException, InterruptedException {
		final CountDownLatch connected = new CountDownLatch(1);
		final ZooKeeper zk = new ZooKeeper(hosts, SESSION_TIMEOUT, new Watcher() {
			@Override
			public void process(final WatchedEvent event) {
				// Only SyncConnected releases the wait; other state changes are ignored.
				if (event.getState() == Event.KeeperState.SyncConnected) {
					connected.countDown();
				}
			}
		});
		// On timeout the client is closed and the field keeps its previous value.
		if (!connected.await(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)) {
			zk.close();
			throw new IOException("Could not connect to ZooKeeper at [" + hosts + "]");
		}
		zooKeeper = zk;
	}

	/** @return the connected ZooKeeper, or null before connect */
	ZooKeeper getZooKeeper() {
		return zooKeeper;
	}

	void close() throws InterruptedException {
		if (zooKeeper != null) {
			zooKeeper.close();
			zooKeeper = null;
		}
	}
}
