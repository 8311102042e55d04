/*
 * Drives a live agent connection that requests snapshots, polls the agent and answers snapshot
 * requests from the dumps it produces. afterInitialize performs the handshake and obtains a
 * HeapSession. startSession then queues the snapshot or attach commands and starts the poll timer.
 * createPacket and onResponse turn incoming messages into events and responses. The session, the
 * timer and the reported block total are state shared across these calls, and closeConnection
 * stops the timer before the socket is closed.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.client.AgentEvent;
import com.zendeno.core.comm.client.AgentEvent.AgentEventType;
import com.zendeno.core.comm.client.ConnectionConfig;
import com.zendeno.core.comm.client.ConnectionFactory;
import com.zendeno.core.comm.CommInput;
import com.zendeno.core.comm.CommOutput;
import com.zendeno.core.comm.ConnectionState;
import com.zendeno.core.comm.MessageType;
import com.zendeno.core.comm.event.EventType;
import com.zendeno.core.comm.packet.ClassInfoPacket;
import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.comm.packet.DataMessage;
import com.zendeno.core.comm.packet.ErrorMessage;
import com.zendeno.core.comm.packet.FileTransferPacket;
import com.zendeno.core.comm.packet.Request.RequestType;
import com.zendeno.core.comm.request.HeapSession;
import com.zendeno.core.heap.HeapSnapshot;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PollingConnection extends AbstractSocketConnection {
	private HeapSession session;
	private ConnectionFactory factory;
	private Timer pollTimer;
	private int total;

	public PollingConnection(String host, int port, int maxAttempts, ConnectionFactory factory,
			ConnectionConfig config, CommOutput output) {
		super(config, output, host, port, maxAttempts, false);
		// -1 means no SNAPSHOT message has reported a block count yet.
		total = -1;
		this.factory = factory;
	}

	protected boolean afterInitialize(DataWriter dw, DataReader dr) throws IOException {
		// The request carries its type id and a zero; the reply's leading long and int are read
		// and discarded before the DataMessage body.
		dw.writeInt(MessageType.HANDSHAKE.getId());
		dw.writeInt(0);
		dw.flush();
		dr.readLong();
		dr.readInt();
		DataMessage message = new DataMessage();
		message.read(dr);
		session = factory.createSession(message);
		// A null session from the factory fails initialization.
		return session != null;
	}

	protected boolean startSession() throws IOException {
		boolean addAttachMsg = true;

		// In the nowait state a session is required; without one the connection stops with an
		// IOException.
		if (getConnectionState() == ConnectionState.NOWAIT_PENDING) {
			if (session != null) {
				addCommand(MessageType.SNAPSHOT, session);
				addAttachMsg = false;
			} else {
				System.err.println("Error: can only connect to profiling agents started with the nowait option");
				throw new IOException("Error: can only connect to profiling agents started with the nowait option.");
			}
		} else if (isReady()) {
			addCommand(MessageType.SNAPSHOT, session);
			addAttachMsg = false;
		}
		// ATTACH is queued whenever a session exists, whether or not a SNAPSHOT command was added.
		if (session != null) {
			enqueue(MessageType.ATTACH);
		}
		pollTimer = new Timer(true);
		// Daemon timer that fires at once and then every 500 ms, adding POLL through enqueueUnique
		// only while connected.
		pollTimer.schedule(new TimerTask() {
			public void run() {
				if (isConnected()) {
					enqueueUnique(MessageType.POLL);
				}
			}
		}, 0, 500);
		// True only when no SNAPSHOT command was queued above.
		return addAttachMsg;
	}

	public int getTotal() {
		return total;
	}

	public CommandResponse createPacket(MessageType type, CommInput in) throws IOException {
		switch (type) {
		case SNAPSHOT:
			in.readLong();
			int blockSize = in.readInt();
			total = in.readInt();
			while (in.readBoolean()) {
				int n = in.readInt();
				// Each progress count becomes a percent of total: n = 250 with total = 1000 gives
				// 25.
				raiseEventWith(EventType.PROGRESS, n * 100 / total, blockSize, "");
			}

			dispatchEvent(new AgentEvent(this, AgentEventType.SNAPSHOT_STARTED, null));
			// A false first flag adds SNAPSHOT_ERROR; the second flag then picks
			// SNAPSHOT_INCOMPLETE when true or SNAPSHOT_WRITTEN when false.
			boolean mustComplete = in.readBoolean();
			if (!mustComplete) {
				dispatchEvent(new AgentEvent(this, AgentEventType.SNAPSHOT_ERROR, null));
			}
			boolean errorOccurred = in.readBoolean();
			if (!errorOccurred) {
				dispatchEvent(new AgentEvent(this, AgentEventType.SNAPSHOT_WRITTEN, null));
			} else {
				dispatchEvent(new AgentEvent(this, AgentEventType.SNAPSHOT_INCOMPLETE, null));
			}
			// The message is consumed here and yields no response object.
			return null;

		case DATA:
			return new DataMessage();

		default:
			return super.createPacket(type, in);
		}
	}

	protected void closeConnection() {
		if (pollTimer != null) {
			pollTimer.cancel();
		}
		super.closeConnection();
	}

	protected CommandResponse onResponse(CommandResponse response) throws IOException {
		CommandResponse result = super.onResponse(response);
		if (response instanceof ClassInfoPacket) {
			ClassInfoPacket cip = (ClassInfoPacket) response;
			// Any request type other than OPEN_SNAPSHOT is answered with an error message.
			if (cip.getRequestType() != RequestType.OPEN_SNAPSHOT) {
				result = new ErrorMessage(true);
			} else {
				// The previous handler is released before the new snapshot is opened and
				// installed.
				releaseHandler();
				setCurrentEvent(response.getEventId());
				try {
					HeapSnapshot dumpReader = HeapSnapshot.open(cip.getFile(), this, getOutput());
					setHandler(dumpReader);
					result = dumpReader.getRootResponse();
				} catch (Throwable t) {
					Throwable e = t;
					// A recorded lastError takes precedence over the thrown one and is cleared
					// once used.
					if (lastError != null) {
						e = lastError;
						lastError = null;
					} else {
						e.printStackTrace();
					}
					result = new ErrorMessage(e);
				}
			}
			// Copies the request's sequence, event id and flags so the reply matches the incoming
			// request.
			result.setSequence(response.getSequence());
			result.setEventId(response.getEventId());
			result.setFlags(response.getFlags());
		} else if (response instanceof FileTransferPacket) {
			if (handler != null) {
				FileTransferPacket ftp = (FileTransferPacket) response;
				try {
					// A failure to redirect output is printed, and the backup file is still
					// attached.
					handler.setOutputFile(ftp.getFile());
				} catch (IOException e) {
					e.printStackTrace();
				}
				ftp.setBackupFile(handler.getBackupFile());
			}
		}
		return result;
	}
}
