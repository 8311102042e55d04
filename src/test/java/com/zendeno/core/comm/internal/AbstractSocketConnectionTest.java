/*
 * Checks the free-port search: sequential by default, skipping a taken port, and random in a range
 * when a system property is set.
 */
package com.zendeno.core.comm.internal;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

public class AbstractSocketConnectionTest {
    @Test
    public void freePortSequentialOrRandom() throws Exception {
        int first = AbstractSocketConnection.getFreePort();
        assertTrue(first >= 31757);
        // Taking first+1 forces the next search past it.
        try (ServerSocket taken = new ServerSocket(first + 1)) {
            assertTrue(AbstractSocketConnection.getFreePort() > first + 1);
        }
        // The property is cleared in finally so the sequential default holds again for later
        // tests.
        System.setProperty("zendeno.randomPorts", "true");
        try {
            int port = AbstractSocketConnection.getFreePort();
            assertTrue(port >= 31000 && port < 35000);
        } finally {
            System.clearProperty("zendeno.randomPorts");
        }
    }
}
