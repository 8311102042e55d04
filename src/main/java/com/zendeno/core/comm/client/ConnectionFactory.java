/*
 * Lets the caller accept or refuse an agent during the handshake.
 */
package com.zendeno.core.comm.client;

import com.zendeno.core.comm.packet.DataMessage;
import com.zendeno.core.comm.request.HeapSession;

/**
 * The caller's side of a handshake: it makes the session from the agent's DataMessage, or gives
 * null to refuse the agent.
 */
public interface ConnectionFactory {
    /**
     * A null return refuses the agent; otherwise the returned session is used for the connection.
     */
    HeapSession createSession(DataMessage message);
}
