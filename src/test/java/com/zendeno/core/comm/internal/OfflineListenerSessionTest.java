/*
 * Runs an OfflineListenerSession end to end: launching it must bring CONNECTED and then FINISHED
 * to the recorder, and disconnect(false) must then bring DISCONNECTED, each awaited for up to ten
 * seconds.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.client.AgentEvent.AgentEventType;

import org.junit.Test;

public class OfflineListenerSessionTest {
    @Test
    public void startsItsListenerAndConnects() throws Exception {
        PollingConnectionTest.Events events = new PollingConnectionTest.Events();
        OfflineListenerSession session = new OfflineListenerSession(events);
        session.launch();
        events.await(AgentEventType.CONNECTED, 1);
        events.await(AgentEventType.FINISHED, 1);
        session.disconnect(false);
        events.await(AgentEventType.DISCONNECTED, 1);
    }
}
