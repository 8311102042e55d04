/*
 * Maps each answer type to the case number the packet reader switches on, built once when the
 * class loads.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.MessageType;

/**
 * The case of AgentCommunication.createPacket that reads each answer type; 0 (the default case)
 * reads the answer header only and gives no packet.
 */
final class PacketCases {
    /**
     * Indexed by ordinal, so it covers every type, and any type not listed below keeps 0.
     */
    static final int[] BY_TYPE = new int[MessageType.values().length];

    static {
        // Order is meaningful: position plus one is the case, so STATUS is 1, QUERY 13 and
        // DISCONNECT 36. Moving or inserting an entry renumbers every case after it.
        MessageType[] cases = { MessageType.STATUS, MessageType.INFO, MessageType.EVENT, MessageType.OBJECT_REQUEST,
                MessageType.CLASS_DUMP, MessageType.THREAD_STATES, MessageType.ATTACH, MessageType.RESYNC,
                MessageType.ENRICH, MessageType.ENRICH_ALL, MessageType.EMPTY, MessageType.GC, MessageType.QUERY,
                MessageType.HEAP_DUMP, MessageType.LIST, MessageType.CONFIG, MessageType.EVENT_FILTERS,
                MessageType.RESET, MessageType.TRANSFER, MessageType.FLAGS, MessageType.THREADS, MessageType.START,
                MessageType.DATA_PACKET, MessageType.STOP, MessageType.REPORT, MessageType.FILE_TRANSFER,
                MessageType.SESSION_START, MessageType.POLL, MessageType.NAME_MAP, MessageType.OBJECT_DUMP,
                MessageType.CONFIGURE, MessageType.EXTRA_INFO, MessageType.PING, MessageType.EXIT,
                MessageType.DISCONNECT_KEEP_AGENT, MessageType.DISCONNECT };
        for (int i = 0; i < cases.length; ++i) {
            BY_TYPE[cases[i].ordinal()] = i + 1;
        }
        // HEAP_INFO shares QUERY's case, 13. This must run after the loop, which would otherwise
        // have left HEAP_INFO at 0.
        BY_TYPE[MessageType.HEAP_INFO.ordinal()] = BY_TYPE[MessageType.QUERY.ordinal()];
    }
}
