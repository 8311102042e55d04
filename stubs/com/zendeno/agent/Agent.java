/*
 * Stand-in for the profiling agent (outside code, not part of this library). It speaks the agent's
 * side of the socket protocol and answers from its own JVM: VM name and version, start and run
 * times, thread names, a heap dump of itself. A command it has no rule for gets an empty answer of
 * the same type. It listens on the loopback address only. JavaCollector runs one to serve a loaded
 * snapshot file.
 */
package com.zendeno.agent;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.core.comm.MessageType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.zip.CRC32;

public class Agent implements Runnable {
    private static final int MAGIC = 0xCAFED00D;
    private static final String VERSION = "32";
    private static final int PROTOCOL_VERSION = 32;
    private static final byte[] TRAILER = { (byte) 0xBC, (byte) 0xC0, (byte) 0x89, 0x30, 0x77, 0x71, 0x17, (byte) 0xFA };

    private final ServerSocket server;
    private final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
    private final byte[] loadAnswer;
    private File pendingDump;
    private boolean stopped;

    /** loadAnswer: the body of the LOAD answer of a loaded snapshot, served to one client; null for a live agent. */
    Agent(int port, byte[] loadAnswer) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        this.loadAnswer = loadAnswer;
    }

    /** Runs the stand-in agent in this JVM, listening on the port, until a client ends it. */
    public static void startOfflineListener(int port) {
        try {
            Thread thread = new Thread(new Agent(port, null), "zendeno_StandInAgent");
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the stand-in agent as its own process on the port given as the argument. */
    public static void main(String[] args) throws IOException {
        Agent agent = new Agent(Integer.parseInt(args[0]), null);
        System.out.println("stand-in agent listening on 127.0.0.1:" + agent.server.getLocalPort());
        agent.run();
    }

    /** Serves one client after another until DISCONNECT or EXIT. */
    public void run() {
        try {
            while (!stopped) {
                try (Socket socket = server.accept()) {
                    try {
                        serve(new DataInputStream(new BufferedInputStream(socket.getInputStream())),
                                new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
                    } catch (IOException e) {
                        // the client went away
                    }
                }
                stopped |= loadAnswer != null;
            }
            server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void serve(DataInputStream in, DataOutputStream out) throws IOException {
        long sessionStart = System.currentTimeMillis();
        in.readInt(); // PROTOCOL_VERSION
        in.readInt();
        out.writeInt(MAGIC);
        out.writeUTF(VERSION);
        out.flush();
        if (in.readInt() != MAGIC) {
            return;
        }
        in.readInt(); // SESSION_INIT
        in.readInt();
        writeHeader(out, MessageType.SESSION_INIT, 0);
        out.writeInt(PROTOCOL_VERSION);
        out.writeLong(sessionStart); // the session serial
        out.flush();
        while (true) {
            int typeId = in.readInt();
            if (typeId == MessageType.HANDSHAKE.getId()) {
                in.readInt();
                writeHeader(out, MessageType.HANDSHAKE, 0);
                out.writeUTF(runtime.getName()); // the agent's description, a DataMessage
                out.flush();
                continue;
            }
            int commandId = in.readInt();
            int length = in.readInt();
            int second = in.readInt();
            int third = in.readInt();
            if (second != length || third != length || length < 0) {
                resync(in, out);
                continue;
            }
            out.writeBoolean(false);
            out.flush();
            int crc = in.readInt();
            byte[] args = new byte[length];
            in.readFully(args);
            CRC32 check = new CRC32();
            check.update(args);
            if ((int) check.getValue() != crc) {
                resync(in, out);
                continue;
            }
            out.writeBoolean(false);
            boolean goOn = answer(MessageType.fromId(typeId), commandId,
                    new DataInputStream(new ByteArrayInputStream(args)), out, sessionStart);
            out.flush();
            if (!goOn) {
                return;
            }
        }
    }

    /** Says the frame was bad and skips the client's padding (zeros, then a 1). */
    private static void resync(DataInputStream in, DataOutputStream out) throws IOException {
        out.writeBoolean(true);
        out.flush();
        while (in.readByte() != 1) {
        }
    }

    private static void writeHeader(DataOutputStream out, MessageType type, int commandId) throws IOException {
        long now = System.currentTimeMillis();
        out.writeLong(now);
        out.writeInt(type.getId());
        out.writeLong(now);
        out.writeInt(commandId);
    }

    /** Writes this JVM's heap to a new HPROF file; null if that fails. */
    private static File dumpHeap() {
        try {
            File file = File.createTempFile("agent", ".hprof");
            file.delete();
            file.deleteOnExit();
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getPath(), true);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Writes the answer to one command; false ends the connection. */
    private boolean answer(MessageType type, int commandId, DataInputStream args, DataOutputStream out, long sessionStart)
            throws IOException {
        if (type == MessageType.POLL && pendingDump != null) {
            // a heap dump written for SNAPSHOT is handed over with the next poll
            writeHeader(out, MessageType.HEAP_DUMP, commandId);
            out.writeInt(0); // OPEN_SNAPSHOT
            out.writeUTF(pendingDump.getPath());
            out.write(TRAILER);
            pendingDump = null;
            return true;
        }
        writeHeader(out, type, commandId);
        switch (type) {
        case SESSION_START:
            out.writeInt(0); // connection state INITIAL
            out.writeBoolean(true); // attached
            out.writeBoolean(false); // no snapshot waiting
            out.writeUTF(System.getProperty("java.vm.name"));
            out.writeUTF(System.getProperty("java.vm.version"));
            out.writeLong(runtime.getStartTime());
            out.writeLong(sessionStart);
            out.writeLong(runtime.getUptime());
            out.writeInt(0); // error level DEFAULT
            out.writeBoolean(false); // debug
            out.writeUTF(""); // no file to hand over
            break;
        case NAME_MAP:
            Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
            out.writeBoolean(true);
            out.writeInt(threads.size());
            for (Thread thread : threads.keySet()) {
                out.writeInt((int) thread.getId());
                out.writeUTF(thread.getName());
            }
            break;
        case POLL:
            out.writeInt(0); // comm state INITIAL
            out.writeLong(runtime.getUptime());
            break;
        case DATA:
            out.writeUTF(runtime.getName());
            break;
        case SNAPSHOT:
            out.writeInt(1); // one step: the dump
            pendingDump = dumpHeap();
            out.writeBoolean(true);
            out.writeInt(1);
            out.writeBoolean(false);
            out.writeBoolean(true); // must complete
            out.writeBoolean(pendingDump == null); // error
            break;
        case FILE_TRANSFER:
            out.writeInt(PROTOCOL_VERSION); // the snapshot's version
            out.writeInt(0); // no ids to map: the heap dump's ids are the agent's
            break;
        case LOAD:
            if (loadAnswer != null) {
                out.write(loadAnswer);
            }
            break;
        case DISCONNECT:
            stopped = true;
            return false; // the client reads no trailer here
        case EXIT:
            stopped = true;
            break;
        case QUERY: // a deferred query is answered with the ids it carries
            int code = 0;
            if (args.available() > 0) {
                args.readInt(); // the view
                code = args.readByte(); // 1: ids; 2: a selection's three flags, then ids
            }
            args.skipBytes(code == 2 ? 3 : 0);
            int count = code == 1 || code == 2 ? args.readInt() : -1;
            out.writeInt(count);
            out.write(args.readNBytes(Math.max(count, 0) * 8));
            break;
        case HEAP_INFO: // no ids
            out.writeInt(-1);
            break;
        case STATUS: // no counters
        case INFO: // an empty parameter block
        case EVENT_FILTERS: // no filters
            out.writeInt(0);
            break;
        case HEAP_DUMP: // no request
            out.writeInt(-1);
            out.writeUTF("");
            break;
        default:
            break;
        }
        out.write(TRAILER);
        return type != MessageType.EXIT && type != MessageType.DISCONNECT_KEEP_AGENT;
    }
}
