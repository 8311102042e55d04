/*
 * Runs a profiling connection end to end from the command line. With a host and port, main builds
 * a PollingConnection whose factory always returns one shared HeapSession and whose events all go
 * to PRINTER. It waits for the session to start, sends DATA and PING, asks for a snapshot, and
 * prints class counts through printClasses. If a third argument is given, it transfers the
 * snapshot to that file; it then disconnects and joins. With one argument, open picks a reader by
 * the file's kind and reuses printClasses, which only polls, so the connection must already be
 * launched.
 */
package com.zendeno.example;

import com.zendeno.core.comm.CommOutput;
import com.zendeno.core.comm.MessageType;
import com.zendeno.core.comm.client.AgentEvent;
import com.zendeno.core.comm.client.ConnectionConfig;
import com.zendeno.core.comm.client.ConnectionFactory;
import com.zendeno.core.comm.event.EventType;
import com.zendeno.core.comm.internal.AgentCommunication;
import com.zendeno.core.comm.internal.OfflineCacheLoader;
import com.zendeno.core.comm.internal.PollingConnection;
import com.zendeno.core.comm.internal.SnapshotConnection;
import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.comm.packet.DataMessage;
import com.zendeno.core.comm.request.HeapSession;
import com.zendeno.core.comm.request.TypedMessage;
import com.zendeno.core.comm.response.ClassStatsResponse;
import com.zendeno.core.model.HeapClass;
import com.zendeno.core.snapshot.ThreadDump;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * With a host and port: connects to a profiling agent, prints every event of the session while a
 * few polls and commands go by, takes a heap snapshot, prints the ten classes with most instances,
 * saves the snapshot to a .jps file if one is named, and disconnects. With a .jps or an .hprof
 * file: opens it without an agent and prints the same class counts.
 */
public class AgentSession {
    /**
     * Both paths share this handler, so a file opened without an agent reports through the same
     * printing as a live session.
     */
    private static final ConnectionConfig PRINTER = new ConnectionConfig() {
        public void handleEvent(AgentEvent event) {
            Object payload = event.getPayload();
            // An answer becomes one summary line: the event type, the answer's message type, its
            // packet class and the id of the command it answers.
            if (payload instanceof CommandResponse) {
                CommandResponse response = (CommandResponse) payload;
                System.out.println(event.getType() + ": " + response.getMessageType() + " answered by "
                        + response.getClass().getSimpleName() + " (command " + response.getEventId() + ")");
            } else if (!(event.getType() instanceof EventType) || event.getLevel() % 25 == 0) {
                System.out.println(event);
            }
        }
    };

    public static void main(String[] args) throws Exception {
        // Exactly one argument means a saved file. Any other count is read as host and port, so
        // zero arguments fail at args[0] and one missing port fails at args[1].
        if (args.length == 1) {
            open(new File(args[0]));
            return;
        }
        // One session object is made up front and returned for every handshake. The same object is
        // later passed with the SNAPSHOT command.
        final HeapSession session = new HeapSession();
        ConnectionFactory factory = new ConnectionFactory() {
            public HeapSession createSession(DataMessage message) {
                // Never returns null, so no agent is refused.
                System.out.println("agent: " + message.getText());
                return session;
            }
        };
        // Integer.parseInt throws NumberFormatException for a port that is not a number. MEMORY
        // keeps the analysis without writing files.
        PollingConnection connection = new PollingConnection(args[0], Integer.parseInt(args[1]), 3, factory, PRINTER,
                CommOutput.MEMORY);
        connection.launch();
        while (!connection.hasEnded()) { // FINISHED: the session has started
            // Returns without further output if the connection's thread stops before the session
            // has started.
            if (!connection.isAlive()) {
                return;
            }
            Thread.sleep(100);
        }
        Thread.sleep(1200);
        connection.enqueue(MessageType.DATA);
        connection.enqueue(MessageType.PING);
        // Waits on the queued DATA and PING before the runtime figures below are read.
        connection.waitForPending();
        System.out.println("HotSpot VM: " + connection.isHotSpot() + ", started " + connection.getStartTime()
                + ", running " + connection.getRunTime() + " ms, threads: " + connection.getNameMap().values());
        // printClasses then polls until the connection has a heap handler before it asks for class
        // statistics.
        connection.addCommand(MessageType.SNAPSHOT, session);
        printClasses(connection);
        if (args.length > 2) {
            // The transfer writes a thread-dump section into the file, so an empty dump is built
            // and finished before it is handed over.
            ThreadDump threads = new ThreadDump(null, null);
            threads.setXml("");
            threads.finish();
            connection.startFileTransfer(new File(args[2]), threads);
            connection.waitForPending();
            System.out.println("saved " + args[2]);
        }
        // disconnect(false) ends the session, and join keeps main from returning until the
        // connection's thread is done.
        connection.disconnect(false);
        connection.join();
    }

    /** Opens a saved snapshot (.jps) or a heap dump without an agent. */
    private static void open(File file) throws Exception {
        AgentCommunication connection;
        // SnapshotConnection.isJpsFile decides the reader. Any other file, such as an .hprof dump,
        // goes to OfflineCacheLoader.
        if (SnapshotConnection.isJpsFile(file)) {
            connection = new SnapshotConnection(PRINTER, CommOutput.MEMORY, file, 0, new ThreadDump(null, null), null);
        } else {
            connection = new OfflineCacheLoader(PRINTER, CommOutput.MEMORY, file, 0, null, null);
        }
        // launch must come first, because printClasses only waits and does not start the load.
        connection.launch();
        printClasses(connection);
        connection.disconnect(false);
        connection.join();
    }

    /** Waits for the heap to open, then prints the ten classes with most instances. */
    private static void printClasses(AgentCommunication connection) throws Exception {
        // Polls every 200 ms until the connection is connected and has a handler. If its thread
        // dies first, the heap was never opened and the wait could not end, so it throws.
        while (!connection.isConnected() || !connection.hasHandler()) {
            if (!connection.isAlive()) {
                throw new IllegalStateException("no heap was opened");
            }
            Thread.sleep(200);
        }
        // The cast assumes CLASS_STATS is answered by a ClassStatsResponse; any other answer
        // throws ClassCastException.
        ClassStatsResponse stats = (ClassStatsResponse) connection.executeNow(MessageType.CLASS_STATS, new TypedMessage(0));
        // Sorts a copy, so the response's own list keeps its order.
        List<HeapClass.Stats> classes = new ArrayList<HeapClass.Stats>(stats.getClasses());
        classes.sort(Comparator.comparingInt(HeapClass.Stats::getInstanceCount).reversed());
        // Math.min keeps subList in range: four classes print four lines, and no classes print
        // nothing.
        for (HeapClass.Stats klass : classes.subList(0, Math.min(10, classes.size()))) {
            System.out.println(klass);
        }
    }
}
