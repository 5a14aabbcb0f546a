// Stand-in for the outside library com.nhb.messaging, which no registry serves: only what the AMS client calls.
package com.nhb.messaging.zookeeper;

import com.nhb.common.Loggable;
import com.nhb.common.data.PuObject;
import com.nhb.common.data.msgpkg.PuElementTemplate;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * Watches the candidates under rootPath: the child with the lowest sequence is the leader, and its
 * data, a MessagePack map, is the leader data. The callback hears each change of leader or of its
 * data, with null data when no candidate is left.
 */
public class LeaderElectionAgent implements Watcher, Loggable {

	private final String endpoint;
	private final int sessionTimeout;
	private final long connectTimeout;
	private final String rootPath;

	private BiConsumer<String, PuObject> leaderDataChangeCallback;
	private ZooKeeper zooKeeper;
	private String leaderPath;
	private byte[] leaderData;

	private LeaderElectionAgent(String endpoint, int sessionTimeout, long connectTimeout, String rootPath) {
		this.endpoint = endpoint;
		this.sessionTimeout = sessionTimeout;
		this.connectTimeout = connectTimeout;
		this.rootPath = rootPath;
	}

	/**
	 * An agent that only follows the leader and never stands itself.
	 */
	public static LeaderElectionAgent newClient(String endpoint, int sessionTimeout, long connectTimeout,
			String rootPath) {
		return new LeaderElectionAgent(endpoint, sessionTimeout, connectTimeout, rootPath);
	}

	public void setLeaderDataChangeCallback(BiConsumer<String, PuObject> callback) {
		this.leaderDataChangeCallback = callback;
	}

	public void start() throws IOException, InterruptedException, TimeoutException {
		CountDownLatch connected = new CountDownLatch(1);
		this.zooKeeper = new ZooKeeper(endpoint, sessionTimeout, event -> {
			if (event.getState() == Event.KeeperState.SyncConnected) {
				connected.countDown();
			}
			process(event);
		});
		if (!connected.await(connectTimeout, TimeUnit.MILLISECONDS)) {
			zooKeeper.close();
			throw new TimeoutException("ZooKeeper does not answer at " + endpoint);
		}
		checkLeader();
	}

	public void stop() throws InterruptedException {
		zooKeeper.close();
	}

	@Override
	public void process(WatchedEvent event) {
		if (event.getType() != Event.EventType.None) {
			checkLeader();
		}
	}

	private synchronized void checkLeader() {
		try {
			List<String> candidates = zooKeeper.exists(rootPath, this) == null ? Collections.emptyList()
					: zooKeeper.getChildren(rootPath, this);
			String leader = candidates.stream().min(String::compareTo).map(name -> rootPath + "/" + name)
					.orElse(null);
			byte[] data = leader == null ? null : zooKeeper.getData(leader, this, null);
			if (Objects.equals(leader, leaderPath) && Arrays.equals(data, leaderData)) {
				return;
			}
			this.leaderPath = leader;
			this.leaderData = data;
			leaderDataChangeCallback.accept(leader == null ? rootPath : leader,
					data == null ? null : (PuObject) PuElementTemplate.getInstance().read(data));
		} catch (KeeperException | IOException e) {
			getLogger().error("Cannot read the leader under {}", rootPath, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
