package com.zendeno.example;

import com.zendeno.core.comm.CommOutput;
import com.zendeno.core.comm.MessageType;
import com.zendeno.core.comm.client.AgentEvent;
import com.zendeno.core.comm.client.ConnectionConfig;
import com.zendeno.core.comm.client.ConnectionFactory;
import com.zendeno.core.comm.internal.PollingConnection;
import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.comm.packet.DataMessage;
import com.zendeno.core.comm.request.HeapSession;

/**
 * Connects to a profiling agent at the host and port given on the command line, prints every
 * event of the session while a few polls and commands go by, and disconnects.
 */
public class AgentSession {
    public static void main(String[] args) throws Exception {
        ConnectionConfig printer = new ConnectionConfig() {
            public void handleEvent(AgentEvent event) {
                Object payload = event.getPayload();
                if (payload instanceof CommandResponse) {
                    CommandResponse response = (CommandResponse) payload;
                    System.out.println(event.getType() + ": " + response.getMessageType() + " answered by "
                            + response.getClass().getSimpleName() + " (command " + response.getEventId() + ")");
                } else {
                    System.out.println(event);
                }
            }
        };
        ConnectionFactory factory = new ConnectionFactory() {
            public HeapSession createSession(DataMessage message) {
                System.out.println("agent: " + message.getText());
                return new HeapSession();
            }
        };
        PollingConnection connection = new PollingConnection(args[0], Integer.parseInt(args[1]), 3, factory, printer,
                CommOutput.MEMORY);
        connection.launch();
        Thread.sleep(1200);
        connection.enqueue(MessageType.DATA);
        connection.enqueue(MessageType.PING);
        connection.waitForPending();
        System.out.println("HotSpot VM: " + connection.isHotSpot() + ", started " + connection.getStartTime()
                + ", running " + connection.getRunTime() + " ms, threads: " + connection.getNameMap().values());
        connection.disconnect(false);
        connection.join();
    }
}
