/*
 * Opens a client TCP socket with bounded retries, and picks a free loopback port when given port
 * -1. Both static port finders lock on the shared Random, so they never run at the same time.
 * openConnection loops over tryConnect and turns each outcome into an AgentEvent; initStreams runs
 * only once a socket exists. closeConnection clears the socket so a later openConnection can try
 * again, but the attempts count carries over between calls.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.core.comm.client.AgentEvent;
import com.zendeno.core.comm.client.AgentEvent.AgentEventType;
import com.zendeno.core.comm.client.ConnectionConfig;
import com.zendeno.core.comm.CommOutput;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Random;

public abstract class AbstractSocketConnection extends AgentCommunication {
	private static final int FALLBACK_PORT = 35000;
	private static final int PORT_RANGE_START = 31000;

	private static final Random random = new Random(System.currentTimeMillis());
	/**
	 * Pre-incremented before each probe, so the first port tried is 31757, and later calls
	 * continue after the last port returned.
	 */
	private static int nextFreePort = 31756;

	private static final int CONNECT_RETRY_DELAY_MS = 1000;

	private String host;
	private int port;
	private int attempts = 0;
	private int maxAttempts;
	private Socket socket;

	private static enum ConnectResult {
		SUCCESS, IOEXCEPTION, UNKNOWNHOSTEXCEPTION, NO_VALID_PORT
	}

	public static int getFreePort() {
		if (AgentEnvironment.useRandomPorts()) {
			return findFreePortRandom();
		} else {
			return findFreePortSequential();
		}
	}

	/**
	 * Opens and closes a ServerSocket on each candidate and skips any port that throws; there is
	 * no upper bound on the search.
	 */
	private static int findFreePortSequential() {
		synchronized (random) {
			boolean success = false;
			do {
				try {
					new ServerSocket(++nextFreePort).close();
					success = true;
				} catch (IOException e) {
					success = false;
				}
			} while (!success);
			return nextFreePort;
		}
	}

	private static int findFreePortRandom() {
		synchronized (random) {
			for (int i = 0; i < 100; ++i) {
				ServerSocket server = null;
				// nextFloat lies in [0, 1), so the product truncates to 0..3999 and the port falls
				// in 31000..34999; for example 0.5 gives 33000.
				int port = (int) (random.nextFloat() * 4000.0f) + PORT_RANGE_START;
				try {
					server = new ServerSocket();
					// The socket is closed in finally even on success, so the port was only
					// bindable at that moment and is not reserved.
					server.bind(new InetSocketAddress("127.0.0.1", port));
					return server.getLocalPort();
				} catch (IOException ex) {
				} finally {
					if (server != null) {
						try {
							server.close();
						} catch (IOException ex) {
							// ignore.
						}
					}
				}
			}
			// After 100 failed draws, -1 makes tryConnect report NO_VALID_PORT.
			return -1;
		}
	}

	protected AbstractSocketConnection(ConnectionConfig config, CommOutput output, String host, int port,
			int maxAttempts, boolean daemon) {
		super(config, output, daemon);
		this.host = host;
		this.port = port;
		this.maxAttempts = maxAttempts;
		// -1 replaces both the host argument and the port with local defaults.
		if (port == -1) {
			initLocalDefaults();
		}
	}

	public void setHost(String host) {
		this.host = host;
	}

	protected void initLocalDefaults() {
		host = "127.0.0.1";
		port = getFreePort();
	}

	protected boolean openConnection() {
		boolean success = false;
		ConnectResult result;

		// Allows up to maxAttempts + 1 tries because the check is <=; with maxAttempts 2, attempts
		// 0, 1 and 2 all run.
		while (!isCancelled() && (socket == null) && (attempts <= maxAttempts) && !success) {
			result = tryConnect();
			switch (result) {
			case SUCCESS:
				dispatchEvent(new AgentEvent(this, AgentEventType.CONNECTED, null));
				success = true;
				break;

			case UNKNOWNHOSTEXCEPTION:
				dispatchEvent(new AgentEvent(this, AgentEventType.UNKNOWN_HOST, null));
				// Ends the loop without a socket; attempts stays within the limit, so no
				// CONNECT_FAILED follows and false is returned.
				success = true;
				break;

			case IOEXCEPTION:
				dispatchEvent(new AgentEvent(this, AgentEventType.CONNECT_RETRY, null));
				++attempts;
				// Only IO failures wait between tries.
				sleepFor(CONNECT_RETRY_DELAY_MS);
				break;

			case NO_VALID_PORT:
				// There is no delay here, so a connection without a port burns through its
				// attempts at once and then reports CONNECT_FAILED.
				++attempts;
				break;

			default:
				break;
			}
		}
		// A cancelled connection returns false without dispatching any event.
		if (isCancelled()) {
			return false;
		}
		if (socket == null) {
			if (attempts > maxAttempts) {
				dispatchEvent(new AgentEvent(this, AgentEventType.CONNECT_FAILED, null));
			}
		}
		if (socket != null) {
			try {
				initStreams(new DataOutputStream(socket.getOutputStream()), socket.getInputStream());
				return true;
			} catch (IOException e) {
				closeConnection();
				dispatchEvent(new AgentEvent(this, AgentEventType.DISCONNECTED, null));
				return false;
			}
		} else {
			return false;
		}
	}

	protected void closeConnection() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		// Cleared even when close fails, which lets the loop in openConnection run again.
		socket = null;
	}

	private synchronized ConnectResult tryConnect() {
		if (port < 0) {
			return ConnectResult.NO_VALID_PORT;
		}
		try {
			// The zendeno.localPort property is used only when supportsBatch() is true.
			Integer localPort = Integer.getInteger("zendeno.localPort");
			if (localPort != null && supportsBatch()) {
				try {
					socket = new Socket(host, port, null, localPort);
				} catch (IOException e) {
					// binding the configured local port failed, connect without it
					socket = new Socket(host, port);
				}
			} else {
				socket = new Socket(host, port);
			}
			return ConnectResult.SUCCESS;
		} catch (UnknownHostException e) {
			return ConnectResult.UNKNOWNHOSTEXCEPTION;
		} catch (IOException e) {
			return ConnectResult.IOEXCEPTION;
		}
	}

	public int getPort() {
		return port;
	}

	public boolean isEncrypted() {
		// decided by whether the local end is a loopback address
		return socket.getLocalAddress().isLoopbackAddress();
	}
}
