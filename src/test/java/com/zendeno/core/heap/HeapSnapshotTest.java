/*
 * Takes one snapshot of this JVM through the agent's offline listener and checks the snapshot's
 * events, class stats per view, the STATS histogram and where HEAP_INFO is answered. It also holds
 * helpers the other heap tests use: Events to collect events, awaitHeap to wait for an opened
 * heap, and find, classStats and countedView to reach class stats and views. takeSnapshot fills
 * the static array, connects on a free port, asks for a SNAPSHOT and waits; disconnect closes the
 * connection and clears the shared event list.
 */
package com.zendeno.core.heap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.agent.Agent;
import com.zendeno.core.comm.CommOutput;
import com.zendeno.core.comm.MessageType;
import com.zendeno.core.comm.client.AgentEvent;
import com.zendeno.core.comm.client.AgentEvent.AgentEventType;
import com.zendeno.core.comm.client.ConnectionConfig;
import com.zendeno.core.comm.event.EventType;
import com.zendeno.core.comm.internal.AgentCommunication;
import com.zendeno.core.comm.internal.OfflineCacheLoader;
import com.zendeno.core.comm.internal.PollingConnection;
import com.zendeno.core.comm.packet.ErrorMessage;
import com.zendeno.core.comm.request.HeapSession;
import com.zendeno.core.comm.request.ItemListRequest;
import com.zendeno.core.comm.request.TypedMessage;
import com.zendeno.core.comm.response.ClassStatsResponse;
import com.zendeno.core.comm.response.StatsResponse;
import com.zendeno.core.config.ProfileEntry;
import com.zendeno.core.model.HeapClass;
import com.zendeno.core.model.RecordType;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stand-in agent runs in this JVM, so the heap it dumps for SNAPSHOT holds the test's 1,000
 * Counted objects.
 */
public class HeapSnapshotTest {
    /** 16 bytes of header, then an int, a long and a reference of 8 bytes: 36 bytes. */
    static class Counted {
        int value;
        long stamp;
        Counted next;
    }

    static final String COUNTED = Counted.class.getName();
    static final int COUNT = 1000;
    /**
     * Used with COUNT, it gives the expected total of 1000 × 36 = 36000 bytes.
     */
    static final long SIZE = 36;
    /**
     * Static, so all 1000 Counted stay reachable while the heap is dumped.
     */
    static Counted[] held = new Counted[COUNT];
    static Events events = new Events();
    static PollingConnection connection;

    /**
     * Collects every event a connection reports; the list is guarded by this object's lock, which
     * code reading list directly must hold, as snapshotOverTheLinkOpensTheHeap does.
     */
    static class Events implements ConnectionConfig {
        final List<AgentEvent> list = new ArrayList<AgentEvent>();

        public synchronized void handleEvent(AgentEvent event) {
            list.add(event);
        }

        /**
         * Copies the types under the lock, so callers get a stable list while events keep
         * arriving.
         */
        synchronized List<Object> types() {
            List<Object> types = new ArrayList<Object>();
            for (AgentEvent event : list) {
                types.add(event.getType());
            }
            return types;
        }
    }

    @BeforeClass
    public static void takeSnapshot() throws Exception {
        for (int i = 0; i < COUNT; i++) {
            held[i] = new Counted();
        }
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Agent.startOfflineListener(port);
        // Every message gets a new HeapSession, and MEMORY keeps the analysis in memory only.
        connection = new PollingConnection("localhost", port, 3, message -> new HeapSession(), events, CommOutput.MEMORY);
        connection.launch();
        connection.addCommand(MessageType.SNAPSHOT, new HeapSession());
        awaitHeap(connection);
    }

    @AfterClass
    public static void disconnect() throws Exception {
        connection.disconnect(false);
        connection = null;
        // events is static and shared by the class, so it is cleared once the connection is gone.
        events.list.clear();
    }

    /** The heap is set before the connection counts as connected and answers. */
    static void awaitHeap(AgentCommunication connection) throws InterruptedException {
        // Polls every 100 ms, at most 600 times, about 60 seconds, before the assertion fails.
        for (int i = 0; i < 600 && !(connection.hasHandler() && connection.isConnected()); i++) {
            Thread.sleep(100);
        }
        assertTrue("no heap opened", connection.hasHandler() && connection.isConnected());
    }

    /**
     * Returns null when no class has the name, so callers reading from the result fail with a
     * NullPointerException.
     */
    static HeapClass.Stats find(Collection<HeapClass.Stats> classes, String name) {
        for (HeapClass.Stats stats : classes) {
            if (stats.getName().equals(name)) {
                return stats;
            }
        }
        return null;
    }

    static List<HeapClass.Stats> classStats(AgentCommunication connection, int view) throws Exception {
        return ((ClassStatsResponse) connection.executeNow(MessageType.CLASS_STATS, new TypedMessage(view))).getClasses();
    }

    /** A new view of the Counted objects, through an ItemListRequest QUERY. */
    static int countedView() throws Exception {
        // Each call builds a new view of the Counted instances from view 0 and returns its id.
        long classId = find(classStats(connection, 0), COUNTED).getClassId();
        ItemListRequest query = new ItemListRequest(0, Collections.singletonList(new ProfileEntry(RecordType.INSTANCE, classId)), false);
        return ((ErrorMessage) connection.executeNow(MessageType.QUERY, query)).getIndex().getId();
    }

    @Test
    public void snapshotOverTheLinkOpensTheHeap() throws Exception {
        List<Object> types = events.types();
        // indexOf gives -1 for a missing type, so PROGRESS must be present and come before
        // SNAPSHOT_STARTED, which itself comes before SNAPSHOT_WRITTEN.
        int progress = types.indexOf(EventType.PROGRESS);
        assertTrue(progress >= 0 && progress < types.indexOf(AgentEventType.SNAPSHOT_STARTED));
        assertTrue(types.indexOf(AgentEventType.SNAPSHOT_STARTED) < types.indexOf(AgentEventType.SNAPSHOT_WRITTEN));
        assertTrue(types.contains(EventType.TRAVERSE) && types.contains(EventType.REFERRERS));
        ErrorMessage root = null;
        synchronized (events) {
            // The last ErrorMessage payload is kept as the root response.
            for (AgentEvent event : events.list) {
                if (event.getPayload() instanceof ErrorMessage) {
                    root = (ErrorMessage) event.getPayload();
                }
            }
        }
        assertNotNull("no root response", root);
        assertEquals(0, root.getIndex().getId());
        // The root view 0 covers the whole heap, so it holds more items than the 1000 Counted.
        assertTrue(root.getIndex().getCount() > COUNT);
    }

    @Test
    public void classStatsRecomputeWhenTheViewChanges() throws Exception {
        HeapClass.Stats counted = find(classStats(connection, 0), COUNTED);
        assertEquals(COUNT, counted.getInstanceCount());
        // 1000 instances × 36 bytes = 36000.
        assertEquals(COUNT * SIZE, counted.getSize());

        List<HeapClass.Stats> view = classStats(connection, countedView());
        // A view of only Counted objects yields exactly one class.
        assertEquals(1, view.size());
        assertEquals(COUNT, view.get(0).getInstanceCount());

        // Asking view 0 again after another view must return the full stats, not those of the last
        // view.
        List<HeapClass.Stats> all = classStats(connection, 0);
        assertTrue(find(all, "java.lang.String").getInstanceCount() > 0);
        assertEquals(COUNT, find(all, COUNTED).getInstanceCount());
        assertEquals(COUNT, find(classStats(connection, 0), COUNTED).getInstanceCount());
    }

    @Test
    public void statsGiveHistogramAndTotal() throws Exception {
        StatsResponse view = (StatsResponse) connection.executeNow(MessageType.STATS, new TypedMessage(countedView()));
        // The Counted view totals 36000 bytes.
        assertEquals(COUNT * SIZE, view.getTotal());
        assertEquals(COUNT, find(view.getHistogram(), COUNTED).getInstanceCount());

        StatsResponse all = (StatsResponse) connection.executeNow(MessageType.STATS, new TypedMessage(0));
        long sum = 0;
        // The histogram sizes of view 0 must add up to the reported total.
        for (HeapClass.Stats stats : all.getHistogram()) {
            sum += stats.getSize();
        }
        assertEquals(all.getTotal(), sum);
        assertEquals(COUNT * SIZE, find(all.getHistogram(), COUNTED).getSize());
    }

    /**
     * A connection with batch support asks the agent, which knows no view; an offline one, which
     * has none, answers locally with view 0. Its heap is loaded without retained data (flags 0).
     */
    @Test
    public void heapInfoIsLocalOnlyWithoutBatch() throws Exception {
        assertNull(((ErrorMessage) connection.executeNow(MessageType.HEAP_INFO, new TypedMessage(0))).getIndex());

        File file = File.createTempFile("heap", ".hprof");
        file.delete();
        OfflineCacheLoader offline = null;
        try {
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getPath(), true);
            offline = new OfflineCacheLoader(new Events(), CommOutput.MEMORY, file, 0, null, null);
            offline.launch();
            awaitHeap(offline);
            assertEquals(0, ((ErrorMessage) offline.executeNow(MessageType.HEAP_INFO, new TypedMessage(0))).getIndex().getId());
            // The offline dump is of this same JVM, so it also holds the 1000 Counted.
            assertEquals(COUNT, find(classStats(offline, 0), COUNTED).getInstanceCount());
        } finally {
            if (offline != null) {
                offline.disconnect(false);
            }
            file.delete();
        }
    }
}
