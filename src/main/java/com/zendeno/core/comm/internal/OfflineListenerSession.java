/*
 * Builds an offline socket connection from the given config, applies local defaults, and starts
 * the agent's offline listener on this connection's port, while startSession always reports
 * success.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.agent.Agent;
import com.zendeno.core.comm.CommOutput;
import com.zendeno.core.comm.client.ConnectionConfig;

public class OfflineListenerSession extends AbstractSocketConnection {

    public OfflineListenerSession(ConnectionConfig connectionConfig) {
        super(connectionConfig, CommOutput.OFFLINE, null, -1, 10000, true);
        initLocalDefaults();
        Agent.startOfflineListener(getPort());
    }

    protected boolean startSession() {
        return true;
    }
}
