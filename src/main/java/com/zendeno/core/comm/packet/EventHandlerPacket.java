/*
 * Decodes the agent's event filters and hands them to the connection as soon as they are read.
 */
package com.zendeno.core.comm.packet;

import com.zendeno.core.comm.internal.AgentCommunication;
import com.zendeno.core.comm.internal.DataReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The agent's event filters: after the header, int count and count UTF patterns. Reading it hands
 * the filters to the connection.
 */
public class EventHandlerPacket extends CommandResponse {
    private final AgentCommunication agent;

    public EventHandlerPacket(AgentCommunication agent) {
        this.agent = agent;
    }

    public void read(DataReader in) throws IOException {
        super.read(in);
        int count = in.readInt();
        // A negative count makes the ArrayList constructor throw IllegalArgumentException before
        // any pattern is read.
        List<Filter> filters = new ArrayList<Filter>(count);
        for (int i = 0; i < count; ++i) {
            filters.add(new Filter(in.readUTF()));
        }
        // Called only after every pattern has been read, so a failure partway through hands no
        // filters to the connection.
        agent.setFilters(filters);
    }

    /**
     * Holds one pattern as received; nothing here matches against it.
     */
    public static class Filter {
        private final String pattern;

        public Filter(String pattern) {
            this.pattern = pattern;
        }
    }
}
