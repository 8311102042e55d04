/*
 * Carries one notification from a connection to its ConnectionConfig: either a state or answer
 * event with a payload object, or a progress event with a percentage, command id and path.
 */
package com.zendeno.core.comm.client;

import com.zendeno.core.comm.event.EventType;

import java.util.EventObject;

/**
 * An event of a connection: a state change or answer (AgentEventType, with a payload), or progress
 * (EventType, with a level, the command's id and a path).
 */
public class AgentEvent extends EventObject {
    public enum AgentEventType {
        CONNECTED, UNKNOWN_HOST, CONNECT_RETRY, CONNECT_FAILED, CONNECTION_FAILED, VERSION_MISMATCH, FINISHED,
        RESPONSE, ERROR, DISCONNECTED, SNAPSHOT_STARTED, SNAPSHOT_ERROR, SNAPSHOT_WRITTEN, SNAPSHOT_INCOMPLETE
    }

    /**
     * Typed as Object because it holds either an AgentEventType or an EventType; callers tell them
     * apart with instanceof.
     */
    private final Object type;
    private final Object payload;
    /**
     * level and id are set only by the progress constructor and stay 0 for state events.
     */
    private int level;
    private int id;

    public AgentEvent(Object source, AgentEventType type, Object payload) {
        super(source);
        this.type = type;
        this.payload = payload;
    }

    public AgentEvent(Object source, EventType type, int level, int id, String path) {
        super(source);
        this.type = type;
        this.payload = path;
        this.level = level;
        this.id = id;
    }

    /** An AgentEventType, or the EventType of a progress event. */
    public Object getType() {
        return type;
    }

    /** The answer, error or path the event carries. */
    public Object getPayload() {
        return payload;
    }

    public int getLevel() {
        return level;
    }

    public String toString() {
        // A progress event prints as "TRAVERSE 50% (command 7): path". A state event prints its
        // type, plus ": payload" only when the payload is neither null nor empty.
        return type + (type instanceof EventType ? " " + level + "% (command " + id + ")" : "")
                + (payload == null || "".equals(payload) ? "" : ": " + payload);
    }
}
