/*
 * Round-trips a snapshot file. A live PollingConnection takes a heap snapshot and writes it,
 * together with a one-thread ThreadDump, to saved.jps in a temporary directory. A
 * SnapshotConnection then opens that file offline, and the loaded dump must hand the thread back
 * to its ThreadDumpListener. The offline connection must also answer HEAP_INFO directly from the
 * file. Both connections report through separate recorders from PollingConnectionTest.
 */
package com.zendeno.core.comm.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zendeno.core.comm.CommOutput;
import com.zendeno.core.comm.MessageType;
import com.zendeno.core.comm.client.AgentEvent.AgentEventType;
import com.zendeno.core.comm.event.EventType;
import com.zendeno.core.comm.packet.ErrorMessage;
import com.zendeno.core.model.ThreadDescriptor;
import com.zendeno.core.snapshot.ThreadDump;
import com.zendeno.core.snapshot.ThreadDumpListener;
import com.zendeno.core.snapshot.ThreadNode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SnapshotConnectionTest {
    @Test
    public void savedSnapshotOpensAgain() throws Exception {
        File dir = Files.createTempDirectory("jps").toFile();
        File jps = new File(dir, "saved.jps");
        PollingConnectionTest.Events events = new PollingConnectionTest.Events();
        PollingConnection live = PollingConnectionTest.snapshot(events, CommOutput.OFFLINE);
        // A dump with no listener is marked finished with empty XML, then given one thread with id
        // 7 named worker, which must come back from the saved file.
        ThreadDump threads = new ThreadDump(null, null);
        threads.setXml("");
        threads.finish();
        threads.getThreads().add(new ThreadNode(new ThreadDescriptor(7L, "worker")));
        // The first transfer starts and returns true; a second one for the same file while the
        // first is pending returns false.
        assertTrue(live.startFileTransfer(jps, threads));
        assertFalse(live.startFileTransfer(jps, threads));
        live.waitForPending();
        // The transfer leaves a directory named after the file with .analysis appended.
        assertTrue(new File(dir, "saved.jps.analysis").isDirectory());
        live.disconnect(false);

        final List<ThreadDump> ready = new ArrayList<ThreadDump>();
        // The listener only records each dump it is told is ready; beforeWrite does nothing.
        ThreadDump loaded = new ThreadDump(new ThreadDumpListener() {
            public void dumpReady(ThreadDump dump) {
                ready.add(dump);
            }

            public void beforeWrite(ThreadDump dump) {
            }
        }, null);
        PollingConnectionTest.Events offline = new PollingConnectionTest.Events();
        // Built from the saved file with offline output, index 0 and the listening dump; the file
        // must pass both the connection's own check and the static .jps test.
        SnapshotConnection connection = new SnapshotConnection(offline, CommOutput.OFFLINE, jps, 0, loaded, null);
        assertTrue(connection.hasValidSnapshot() && SnapshotConnection.isJpsFile(jps));
        connection.launch();
        offline.await(MessageType.LOAD, 1); // snapshotLoaded has run before LOAD's answer goes out
        // The dump passed in is the one reported ready, and it must hold thread 7 read back from
        // the file.
        assertNotNull(ready.get(0).findThread(7L));
        assertTrue(connection.hasHandler());
        // HEAP_INFO on the loaded file answers directly with an ErrorMessage carrying an index, as
        // the live snapshot did.
        assertNotNull(((ErrorMessage) connection.executeNow(MessageType.HEAP_INFO, null)).getIndex());
        assertFalse("the saved analysis is reused", offline.types().contains(EventType.TRAVERSE));
        connection.disconnect(false);
        offline.await(AgentEventType.DISCONNECTED, 1);
    }
}
