/*
 * Is the base of every decoded answer. read consumes the common twelve-byte header, and each
 * subclass calls it first, then reads its own body. The message type, sequence and flags are never
 * read from the stream; they are set afterwards, so they stay null or 0 until a caller sets them.
 */
package com.zendeno.core.comm.packet;

import com.zendeno.core.comm.MessageType;
import com.zendeno.core.comm.internal.DataReader;

import java.io.IOException;

/**
 * An answer to a command. Every answer read from the agent starts with a header: long timestamp,
 * int event id (the id of the command it answers).
 */
public class CommandResponse {
    private MessageType messageType;
    private long timestamp;
    private int eventId;
    private int sequence;
    private int flags;

    /**
     * A subclass that skipped this call would read its body from the header's bytes.
     */
    public void read(DataReader in) throws IOException {
        timestamp = in.readLong();
        eventId = in.readInt();
    }

    /** The agent's counters (an ObjectStore) follow this answer. */
    public boolean hasCounters() {
        // These three flags tell the reader whether more data follows this answer; all are false
        // here and only subclasses can turn one on.
        return false;
    }

    /** The agent's parameter block (a RecordBuffer) follows this answer. */
    public boolean hasParameters() {
        return false;
    }

    /** An EventPacket follows this answer. */
    public boolean hasEvent() {
        return false;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
