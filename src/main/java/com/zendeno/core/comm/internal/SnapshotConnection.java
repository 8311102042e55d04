/*
 * Serves a snapshot file through a loopback socket connection. The constructor starts a
 * LoadPerformer thread that is given this connection's port, and the session then asks for LOAD.
 * onResponse hands each loaded CommandHandler back to the loader. setHandler and getHandler share
 * a lock, so readers block until a handler, possibly null, has been installed.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.client.ConnectionConfig;
import com.zendeno.core.comm.CommInput;
import com.zendeno.core.comm.CommOutput;
import com.zendeno.core.comm.MessageType;
import com.zendeno.core.comm.packet.CommandHandler;
import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.heap.HandlerContext;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.snapshot.FeedSource;
import com.zendeno.core.snapshot.ThreadDump;

import java.io.File;
import java.io.IOException;

public class SnapshotConnection extends AbstractSocketConnection implements FeedSource {
	protected ThreadDump threadDump;
	protected int snapshotVersion;
	protected LoadPerformer loadPerformer;
	private final Object lock = new Object();
	private boolean handlerSet;

	public SnapshotConnection(ConnectionConfig config, CommOutput output, File file, int usedSections,
			ThreadDump threadDump, File outputFile) {
		// Port -1 makes the superclass pick loopback defaults, and the 10000 attempts each wait
		// 1000 ms after an IO failure.
		super(config, output, null, -1, 10000, false);
		// Runs the defaults a second time, so the port may change; the loader is created
		// afterwards and receives this final port.
		initLocalDefaults();
		loadPerformer = createLoadPerformer(file, usedSections, outputFile);
		this.threadDump = threadDump;
		// The load runs on its own thread, so the constructor returns while the file is still
		// being processed.
		new Thread(loadPerformer, "zendeno_LoadPerformer").start();
	}

	public File getSnapshotFile() {
		return loadPerformer.getFile();
	}

	public boolean hasValidSnapshot() {
		return loadPerformer.checkSnapshot();
	}

	protected LoadPerformer createLoadPerformer(File file, int usedSections, File outputFile) {
		return new SnapshotLoader(file, this, getPort(), usedSections, outputFile, getOutput());
	}

	protected boolean startSession() {
		enqueueUnique(MessageType.LOAD);
		return true;
	}

	protected CommandResponse onResponse(CommandResponse response) throws IOException {
		// snapshotVersion stays 0 until a CommandHandler arrives, and 0 is below 17, so socket
		// mode applies until then.
		CommandResponse result = super.onResponse(response);
		if (result instanceof CommandHandler) {
			CommandHandler ch = (CommandHandler) result;
			snapshotVersion = ch.getVersion();
			loadPerformer.snapshotLoaded(ch);
		}
		return result;
	}

	protected boolean usesSocketMode() {
		// snapshots older than version 17 also use socket mode
		return super.usesSocketMode() || snapshotVersion < 17;
	}

	public static boolean isJpsFile(File f) {
		String name = f.getName().toLowerCase();
		return name.endsWith(".jps");
	}

	public void setHandler(HeapSnapshot handler) {
		synchronized (lock) {
			super.setHandler(handler);
			// The flag is set even for a null handler, so waiting readers still wake.
			handlerSet = true;
			lock.notifyAll();
		}
	}

	/**
	 * Blocks until setHandler is first called, which a failed load does with null. On interruption
	 * it may still return null.
	 */
	protected HandlerContext getHandler() {
		synchronized (lock) {
			if (!handlerSet) {
				try {
					// wait releases the lock, which lets setHandler enter and notify.
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return super.getHandler();
		}
	}

	public CommandResponse createPacket(MessageType type, CommInput in) throws IOException {
		CommandResponse result;
		switch (type) {
		case LOAD:
			// The thread dump is pointed at this connection before the handler that uses it is
			// built.
			threadDump.setSource(this);
			result = new CommandHandler(threadDump, loadPerformer);
			break;

		default:
			result = super.createPacket(type, in);
			break;
		}
		return result;
	}

	/**
	 * Returning false means the zendeno.localPort property is never applied to snapshot
	 * connections.
	 */
	public boolean supportsBatch() {
		return false;
	}
}
