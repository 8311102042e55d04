/*
 * Drives PollingConnection against an agent listener started in this same JVM on a free local
 * port, or against a socket server written in the test, and checks what the connection reports
 * through the Events recorder. Each test builds a connection with connect(), which launches it at
 * once. The test then blocks in Events.await until the expected event or command response arrives,
 * and reads the connection's state afterwards. The recorder is the ConnectionConfig handed to the
 * connection, so the connection fills its list while the test thread waits on the same monitor.
 * Other test classes reuse Events, startAgent and snapshot.
 */
package com.zendeno.core.comm.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zendeno.agent.Agent;
import com.zendeno.core.comm.CommOutput;
import com.zendeno.core.comm.MessageType;
import com.zendeno.core.comm.client.AgentEvent;
import com.zendeno.core.comm.client.AgentEvent.AgentEventType;
import com.zendeno.core.comm.client.ConnectionConfig;
import com.zendeno.core.comm.event.EventType;
import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.comm.packet.ErrorMessage;
import com.zendeno.core.comm.packet.PingPacket;
import com.zendeno.core.comm.packet.SessionInfoPacket;
import com.zendeno.core.comm.request.ErrorLevel;
import com.zendeno.core.comm.request.FlagCommand;
import com.zendeno.core.comm.request.HeapSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PollingConnectionTest {
    /** Records the events of a connection. */
    static class Events implements ConnectionConfig {
        final List<AgentEvent> list = new ArrayList<AgentEvent>();

        /**
         * notifyAll wakes an await sleeping in wait(100), so it rescans at once rather than after
         * its timeout.
         */
        public synchronized void handleEvent(AgentEvent event) {
            list.add(event);
            notifyAll();
        }

        /**
         * Copies the types under the lock, so callers can index or compare the result while events
         * keep arriving.
         */
        synchronized List<Object> types() {
            List<Object> types = new ArrayList<Object>();
            for (AgentEvent e : list) {
                types.add(e.getType());
            }
            return types;
        }

        /** Waits for the count-th event of the type, or RESPONSE answering the type or of that class. */
        synchronized AgentEvent await(Object type, int count) throws InterruptedException {
            // Each pass rescans the whole list from the start and counts only matches, so count 2
            // returns the second match ever recorded, not the second since the call; the deadline
            // is ten seconds of wall time.
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                int seen = 0;
                for (AgentEvent e : list) {
                    Object payload = e.getPayload();
                    // Types compare by identity: a match is an event of that type, or one whose
                    // payload is a CommandResponse whose message type is the argument or whose
                    // exact class is the argument, so ErrorMessage.class finds ErrorMessage
                    // payloads; the short-circuit && means ++seen only runs on a match.
                    if ((e.getType() == type || payload instanceof CommandResponse
                            && (((CommandResponse) payload).getMessageType() == type || payload.getClass() == type))
                            && ++seen == count) {
                        return e;
                    }
                }
                // wait releases the monitor so handleEvent can add events, and returns on
                // notifyAll or after 100 ms.
                wait(100);
            }
            // The message lists every event seen, to show what arrived instead.
            throw new AssertionError("no " + type + " in " + list);
        }
    }

    static int startAgent() throws Exception {
        int port;
        // Binds port 0 to learn a free port and closes the probe, then starts the agent's offline
        // listener on that port inside this JVM.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Agent.startOfflineListener(port);
        return port;
    }

    static PollingConnection connect(String host, int port, int maxAttempts, Events events, CommOutput output) {
        // Every message is answered with a new HeapSession; launch runs before the connection is
        // returned, so events may already be arriving when the caller gets it.
        PollingConnection connection = new PollingConnection(host, port, maxAttempts, message -> new HeapSession(), events,
                output);
        connection.launch();
        return connection;
    }

    @Test
    public void connectRetriesAndFails() throws Exception {
        Events events = new Events();
        // With maxAttempts 0 and a live agent, the connection connects and is disconnected at
        // once, and CONNECTED must be the first recorded event.
        connect("127.0.0.1", startAgent(), 0, events, CommOutput.MEMORY).disconnect(false);
        events.await(AgentEventType.DISCONNECTED, 1);
        assertEquals(AgentEventType.CONNECTED, events.types().get(0));

        events = new Events();
        int free;
        try (ServerSocket probe = new ServerSocket(0)) {
            free = probe.getLocalPort();
        }
        // maxAttempts 1 against a port with nothing listening gives two CONNECT_RETRY events
        // before CONNECT_FAILED; the types are read only after join returns, so the list is
        // complete.
        connect("127.0.0.1", free, 1, events, CommOutput.MEMORY).join();
        assertEquals(List.of(AgentEventType.CONNECT_RETRY, AgentEventType.CONNECT_RETRY, AgentEventType.CONNECT_FAILED),
                events.types());

        events = new Events();
        // A name under the reserved .invalid domain never resolves, and only UNKNOWN_HOST is
        // reported, with no retries despite maxAttempts 3.
        connect("no-such-host.invalid", free, 3, events, CommOutput.MEMORY).join();
        assertEquals(List.of(AgentEventType.UNKNOWN_HOST), events.types());
    }

    /** An agent that answers the version request with the magic and version given. */
    private static AgentEventType versionAnswer(int magic, String version) throws Exception {
        // The test's own ServerSocket plays the agent: it accepts the connection, reads and drops
        // the long the connection sends first, then answers with an int and a UTF string.
        try (ServerSocket server = new ServerSocket(0)) {
            Events events = new Events();
            PollingConnection connection = connect("127.0.0.1", server.getLocalPort(), 0, events, CommOutput.MEMORY);
            try (Socket socket = server.accept()) {
                new DataInputStream(socket.getInputStream()).readLong();
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeInt(magic);
                out.writeUTF(version);
                connection.join();
            }
            // The second recorded event is taken as the outcome of the answer.
            return (AgentEventType) events.types().get(1);
        }
    }

    @Test
    public void versionCheck() throws Exception {
        assertEquals(AgentEventType.CONNECTION_FAILED, versionAnswer(0xCAFEBABE, "32"));
        assertEquals(AgentEventType.VERSION_MISMATCH, versionAnswer(0xCAFED00D, "31"));
    }

    @Test
    public void sessionStartNameMapAttachAndPolls() throws Exception {
        Events events = new Events();
        PollingConnection connection = connect("127.0.0.1", startAgent(), 0, events, CommOutput.MEMORY);
        events.await(AgentEventType.FINISHED, 1);
        // ATTACH and POLL are matched as command responses by message type; count 2 waits for the
        // second POLL response, so at least one earlier poll has updated the connection before its
        // run time is compared.
        events.await(MessageType.ATTACH, 1);
        SessionInfoPacket poll = (SessionInfoPacket) events.await(MessageType.POLL, 2).getPayload();
        // The agent runs in this JVM, so the connection must report this process's start time from
        // the runtime MXBean.
        long start = ManagementFactory.getRuntimeMXBean().getStartTime();
        assertTrue(connection.isHotSpot());
        assertEquals(start, connection.getStartTime());
        // Session time must fall after the JVM start, and the connection's run time may trail the
        // polled one by at most 1000 ms.
        assertTrue(connection.getSessionTime() > start && connection.getRunTime() >= poll.getRunTime() - 1000);
        assertTrue(connection.isAttached() && !connection.isReady());
        assertEquals(ErrorLevel.DEFAULT, connection.getErrorLevel());
        // The agent's thread name map covers this JVM's threads, so it must contain the test
        // thread's name.
        assertTrue(connection.getNameMap().containsValue(Thread.currentThread().getName()));
        connection.disconnect(false);
        events.await(AgentEventType.DISCONNECTED, 1);
    }

    @Test
    public void commandsAnswerAsResponses() throws Exception {
        int port = startAgent();
        Events events = new Events();
        PollingConnection connection = connect("127.0.0.1", port, 0, events, CommOutput.MEMORY);
        events.await(AgentEventType.FINISHED, 1);
        int ping;
        synchronized (connection) { // holds the command loop, so the commands wait
            // enqueueUnique returns the new command's id, and -1 when a PING is already queued.
            ping = connection.enqueueUnique(MessageType.PING);
            assertEquals(-1, connection.enqueueUnique(MessageType.PING));
            connection.addCommand(MessageType.FLAGS, new FlagCommand());
        }
        // executeNow hands back the response itself, here a PingPacket, instead of posting an
        // event.
        assertTrue(connection.executeNow(MessageType.PING, null) instanceof PingPacket);
        // Blocks until the queued commands have run; the PING response's event id must then equal
        // the id enqueueUnique returned.
        connection.waitForPending();
        assertEquals(ping, ((CommandResponse) events.await(MessageType.PING, 1).getPayload()).getEventId());
        events.await(MessageType.FLAGS, 1);
        // disconnect(true) leaves the agent listening, which the second connection to the same
        // port below relies on.
        connection.disconnect(true);
        events.await(AgentEventType.DISCONNECTED, 1);
        // Neither queued command nor the direct PING may have produced an ERROR event.
        assertFalse(events.types().contains(AgentEventType.ERROR));

        events = new Events();
        connection = connect("127.0.0.1", port, 0, events, CommOutput.MEMORY); // the agent was kept
        events.await(AgentEventType.FINISHED, 1);
        connection.disconnect(false);
        events.await(AgentEventType.DISCONNECTED, 1);
    }

    /** Opens a live session on the stand-in agent and takes a heap snapshot of it. */
    static PollingConnection snapshot(Events events, CommOutput output) throws Exception {
        // Starts a new agent listener on each call.
        PollingConnection connection = connect("127.0.0.1", startAgent(), 0, events, output);
        events.await(AgentEventType.FINISHED, 1);
        connection.addCommand(MessageType.SNAPSHOT, new HeapSession());
        // The snapshot counts as done at the first ErrorMessage payload, matched by class in
        // Events.await, and that payload must carry a non-null index.
        assertNotNull(((ErrorMessage) events.await(ErrorMessage.class, 1).getPayload()).getIndex());
        return connection;
    }
}
