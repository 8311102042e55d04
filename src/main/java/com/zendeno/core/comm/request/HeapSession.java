/*
 * Command data whose write is empty, so including it adds no bytes to the message.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.comm.CommandData;
import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;

/**
 * The session a SNAPSHOT command asks the agent to dump. It carries no fields of its own.
 */
public class HeapSession implements CommandData {
    public void write(MessageOutput messageOutput) throws IOException {
    }
}
