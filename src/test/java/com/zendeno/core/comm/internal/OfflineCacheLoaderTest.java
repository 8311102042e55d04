/*
 * Makes a heap dump of the running JVM and opens it with OfflineCacheLoader, which answers
 * requests with no agent connected. The loader runs on its own thread. The tests poll or join it
 * and wait on recorded events for finishing, errors and disconnects.
 */
package com.zendeno.core.comm.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.core.comm.CommOutput;
import com.zendeno.core.comm.MessageType;
import com.zendeno.core.comm.client.AgentEvent.AgentEventType;
import com.zendeno.core.comm.packet.CommandHandler;
import com.zendeno.core.comm.request.SearchQueryRequest;
import com.zendeno.core.comm.request.TypedMessage;
import com.zendeno.core.comm.response.ClassStatsResponse;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;

import org.junit.Test;

public class OfflineCacheLoaderTest {
    /** Opens a heap dump of this JVM and waits until the heap is set and the session negotiated. */
    private static OfflineCacheLoader open(PollingConnectionTest.Events events) throws Exception {
        File dump = new File(Files.createTempDirectory("offline").toFile(), "heap.hprof");
        // With true, the dump holds only live objects.
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dump.getPath(), true);
        OfflineCacheLoader connection = new OfflineCacheLoader(events, CommOutput.MEMORY, dump, 0, null, null);
        connection.launch();
        while (!connection.isConnected()) {
            // Asserting the thread is alive makes a failed open fail the test instead of polling
            // forever.
            assertTrue(connection.isAlive());
            Thread.sleep(100);
        }
        return connection;
    }

    @Test
    public void heapDumpIsAnsweredLocally() throws Exception {
        PollingConnectionTest.Events events = new PollingConnectionTest.Events();
        OfflineCacheLoader connection = open(events);
        // executeNow returns the response object directly, so it is cast to the type the request
        // produces.
        ClassStatsResponse stats = (ClassStatsResponse) connection.executeNow(MessageType.CLASS_STATS, new TypedMessage(0));
        assertFalse(stats.getClasses().isEmpty());
        // The HANDLER request takes no payload and returns the command handler, whose version must
        // match the connection's.
        CommandHandler handler = (CommandHandler) connection.executeNow(MessageType.HANDLER, null);
        assertEquals(connection.getProtocolVersion(), handler.getVersion());
        connection.enqueue(MessageType.RESYNC);
        // A queued RESYNC is expected to end with a FINISHED event.
        events.await(AgentEventType.FINISHED, 1);
        connection.disconnect(false);
        events.await(AgentEventType.DISCONNECTED, 1);
    }

    @Test(timeout = 60000)
    public void aFailingCommandEndsTheSessionAndReleasesTheQueue() throws Exception {
        PollingConnectionTest.Events events = new PollingConnectionTest.Events();
        OfflineCacheLoader connection = open(events);
        synchronized (connection) { // holds the command loop, so both commands are queued
            connection.addCommand(MessageType.QUERY, new SearchQueryRequest(0, "size"));
            connection.addCommand(MessageType.CLASS_STATS, new TypedMessage(0));
        }
        // The failing query must raise an ERROR event, and waitForPending must then return for the
        // command still queued; the 60-second timeout catches a hang.
        events.await(AgentEventType.ERROR, 1);
        connection.waitForPending();
    }

    @Test
    public void notAHeapDumpEndsTheConnection() throws Exception {
        File file = File.createTempFile("not", ".hprof");
        Files.writeString(file.toPath(), "not a heap dump");
        PollingConnectionTest.Events events = new PollingConnectionTest.Events();
        OfflineCacheLoader connection = new OfflineCacheLoader(events, CommOutput.MEMORY, file, 0, null, null);
        connection.launch();
        // The join waits up to 10 seconds for the loader thread to give up on the file.
        connection.join(10000);
        assertFalse(connection.isAlive() || connection.hasHandler());
        // DISCONNECTED must be the first event recorded.
        assertEquals(AgentEventType.DISCONNECTED, events.types().get(0));
    }
}
