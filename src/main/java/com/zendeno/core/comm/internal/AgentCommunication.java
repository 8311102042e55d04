/*
 * Runs a client session with an agent on its own thread, either answering commands from a local
 * heap snapshot handler or sending them over a byte stream and decoding the replies. Other threads
 * queue commands through addCommand and its variants, and run executes them one at a time in queue
 * order, sending each result to the event sink as an AgentEvent. Subclasses open the connection
 * and call initStreams; run then does the version handshake and session negotiation before it
 * sends any command. Every agent reply carries a timestamp and type, then the packet body,
 * optional counters, parameters and event records, and finally an eight-byte trailer that is used
 * to resynchronise the stream. The queue is the lock and monitor shared by producers, the run loop
 * and waitForPending, and executeCommand is also synchronized on this object so that writes to the
 * stream never interleave.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.CommEndpoint;
import com.zendeno.core.comm.CommInput;
import com.zendeno.core.comm.CommOutput;
import com.zendeno.core.comm.CommState;
import com.zendeno.core.comm.CommandData;
import com.zendeno.core.comm.ConnectionState;
import com.zendeno.core.comm.MessageType;
import com.zendeno.core.comm.client.AgentEvent;
import com.zendeno.core.comm.client.AgentEvent.AgentEventType;
import com.zendeno.core.comm.client.ConnectionConfig;
import com.zendeno.core.comm.event.EventType;
import com.zendeno.core.comm.packet.CacheInfoPacket;
import com.zendeno.core.comm.packet.ClassDumpPacket;
import com.zendeno.core.comm.packet.ClassInfoPacket;
import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.comm.packet.CommandResult;
import com.zendeno.core.comm.packet.ConfigPacket;
import com.zendeno.core.comm.packet.ConfigurePacket;
import com.zendeno.core.comm.packet.DataPacket;
import com.zendeno.core.comm.packet.EmptyPacket;
import com.zendeno.core.comm.packet.EndPacket;
import com.zendeno.core.comm.packet.ErrorMessage;
import com.zendeno.core.comm.packet.EventHandlerPacket;
import com.zendeno.core.comm.packet.EventPacket;
import com.zendeno.core.comm.packet.ExitPacket;
import com.zendeno.core.comm.packet.ExtraInfoPacket;
import com.zendeno.core.comm.packet.FileTransferPacket;
import com.zendeno.core.comm.packet.FlagPacket;
import com.zendeno.core.comm.packet.GcPacket;
import com.zendeno.core.comm.packet.InfoPacket;
import com.zendeno.core.comm.packet.ListPacket;
import com.zendeno.core.comm.packet.ObjectDumpPacket;
import com.zendeno.core.comm.packet.ObjectRequestPacket;
import com.zendeno.core.comm.packet.ObjectStore;
import com.zendeno.core.comm.packet.PingPacket;
import com.zendeno.core.comm.packet.RecordBuffer;
import com.zendeno.core.comm.packet.ReportPacket;
import com.zendeno.core.comm.packet.ResetPacket;
import com.zendeno.core.comm.packet.SessionInfoPacket;
import com.zendeno.core.comm.packet.StartPacket;
import com.zendeno.core.comm.packet.StatusPacket;
import com.zendeno.core.comm.packet.StopPacket;
import com.zendeno.core.comm.packet.ThreadPacket;
import com.zendeno.core.comm.packet.ThreadStatePacket;
import com.zendeno.core.comm.packet.ThrowablePayload;
import com.zendeno.core.comm.packet.TransferSession;
import com.zendeno.core.comm.request.BoolPayload;
import com.zendeno.core.comm.request.ErrorLevel;
import com.zendeno.core.comm.request.FlagCommand;
import com.zendeno.core.heap.HandlerContext;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.io.stream.CountingInput;
import com.zendeno.core.io.stream.CountingOutput;
import com.zendeno.core.snapshot.ThreadDump;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public abstract class AgentCommunication extends Thread implements CommEndpoint {
    /**
     * When set, commands it reports as supported are answered locally instead of being sent;
     * releaseHandler clears it, which sends all later commands to the agent.
     */
    protected HeapSnapshot handler;
    private final ObjectStore counters;
    private final RecordBuffer parameterBuffer;
    private CommOutput output;
    private final TransferSession session;
    /**
     * A single instance is reused for every status reply, so each read overwrites the previous
     * contents and anyone holding the packet sees the newest values.
     */
    private final StatusPacket statusPacket;
    private final InfoPacket infoPacket;
    /**
     * Set only after initialize succeeds and cleared in run's finally block; while false,
     * executeCommand returns null without touching the stream.
     */
    private boolean connected;
    private File outputFile;
    protected int protocolVersion;
    protected CommState commState;
    private long startTime;
    private long sessionTime;
    private long responseTime;
    private long runTime;
    private int currentEvent;
    /**
     * Source of command ids, incremented only under the commandQueue lock, so ids are unique and
     * increasing, starting at 1.
     */
    private int eventCounter;
    private Map<Integer, String> nameMap;
    /**
     * Volatile because cancel is called from other threads while the run thread polls the flag in
     * checkCancel.
     */
    private volatile boolean cancelRequested = false;
    protected Throwable lastError;
    private ConnectionConfig eventSink;
    private CountingInput countingInput;
    private CountingOutput countingOutput;
    private DataReader reader;
    private DataWriter writer;
    private boolean attached;
    private boolean ready;
    private boolean debugMode;
    private String vmName;
    private String vmVersion;
    private boolean ended;
    private ConnectionState connectionState;
    private ErrorLevel errorLevel;
    /**
     * lastEventType and lastLevel hold the last reported progress pair so that raiseEventWith can
     * drop repeats.
     */
    private EventType lastEventType;
    private int lastLevel;
    private List<EventHandlerPacket.Filter> filters;
    /**
     * Doubles as the lock and wait/notify monitor between producers, the run loop and
     * waitForPending; the head entry stays queued while it executes.
     */
    private final LinkedList<CommandEnvelope> commandQueue;
    /**
     * Read once at class load from a system property; when true, run prints the exception that
     * ended the session.
     */
    private static final boolean printCommExceptions = Boolean.getBoolean("zendeno.printAllCommExceptions");
    /**
     * Trailer expected after every agent reply; skipToMagic compares against it to find the end of
     * a reply.
     */
    private static final byte[] magicBytes = new byte[]{-68, -64, -119, 48, 119, 113, 23, -6};
    /**
     * Set when readSessionInfo deletes the file named by the agent, and passed to the agent with
     * file transfer and flag commands.
     */
    private boolean fileDeleted = false;
    /**
     * One-slot handoff: startFileTransfer fills it, and createPacket hands it over once for the
     * matching reply and clears it.
     */
    private FileTransferPacket pendingTransfer;

    protected abstract boolean openConnection();

    protected abstract void closeConnection();

    public abstract boolean isEncrypted();

    protected abstract boolean startSession() throws IOException;

    /**
     * Sets only in-memory state; no connection is opened until the thread is started and run calls
     * openConnection.
     */
    protected AgentCommunication(ConnectionConfig eventSink, CommOutput output, boolean daemon) {
        super("zendeno_AgentCommunication");
        this.connectionState = ConnectionState.INITIAL;
        this.counters = new ObjectStore();
        this.parameterBuffer = new RecordBuffer();
        this.session = new TransferSession();
        this.statusPacket = new StatusPacket();
        this.infoPacket = new InfoPacket();
        this.eventCounter = 0;
        this.commState = CommState.INITIAL;
        this.commandQueue = new LinkedList<CommandEnvelope>();
        this.eventSink = eventSink;
        this.output = output;
        this.setDaemon(daemon);
    }

    /**
     * reader and writer stay null until this runs, and the handshake and command sending in run
     * depend on them. The counting wrappers let debug output report the byte size of each packet,
     * since the count is reset per packet.
     */
    protected void initStreams(OutputStream outputStream, InputStream inputStream) {
        this.countingOutput = new CountingOutput(new BufferedOutputStream(outputStream));
        this.countingInput = new CountingInput(new BufferedInputStream(inputStream));
        this.reader = new DataReader(this.countingInput);
        this.writer = new DataWriter(this.countingOutput);
    }

    public boolean isConnected() {
        return this.connected;
    }

    public void launch() {
        this.start();
    }

    /**
     * Returns at once after queuing; the run loop ends only when the disconnect command reaches
     * the head of the queue and executes. The handler is released first, so commands queued before
     * it are sent to the agent instead of being handled locally.
     */
    public void disconnect(boolean keepAgent) throws IOException {
        this.releaseHandler();
        if (keepAgent) {
            this.enqueue(MessageType.DISCONNECT_KEEP_AGENT);
        } else {
            this.enqueue(MessageType.DISCONNECT);
        }
    }

    /**
     * Closes the handler index, drops the reference and asks for a garbage collection so the
     * snapshot memory can be reclaimed; calling it again does nothing.
     */
    protected void releaseHandler() throws IOException {
        if (this.handler != null) {
            this.handler.closeIndex();
            this.handler = null;
            System.gc();
        }
    }

    public void cancel() {
        this.cancelRequested = true;
    }

    protected boolean isCancelled() {
        return this.cancelRequested;
    }

    public CommState getCommState() {
        return this.commState;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getSessionTime() {
        return this.sessionTime;
    }

    public long getResponseTime() {
        return this.responseTime;
    }

    public long getRunTime() {
        return this.runTime;
    }

    /**
     * Only one transfer may wait at a time: a second call returns false until createPacket has
     * taken the pending packet. The queued command tells the agent whether the session file was
     * deleted.
     */
    public boolean startFileTransfer(File dataFile, ThreadDump threadDump) {
        if (this.pendingTransfer != null) {
            return false;
        } else {
            this.pendingTransfer = new FileTransferPacket(this, dataFile, threadDump, this.handler == null ? null : this.handler.getFile());
            this.addCommand(MessageType.FILE_TRANSFER, new BoolPayload(this.fileDeleted));
            return true;
        }
    }

    /**
     * Unwraps one level of cause, so an IOException wrapping an OutOfMemoryError is stored as the
     * OutOfMemoryError. The run loop checks lastError after each command and ends the session with
     * an ERROR event when it is set.
     */
    public void recordError(Throwable e) {
        if (e.getCause() != null) {
            e = e.getCause();
        }

        e.printStackTrace();
        this.lastError = e;
    }

    public void setOutputFile(File file) {
        this.outputFile = file;
    }

    public RecordBuffer getParameterBuffer() {
        return this.parameterBuffer;
    }

    public ObjectStore getCounters() {
        return this.counters;
    }

    public Map<Integer, String> getNameMap() {
        return this.nameMap;
    }

    /**
     * Maps the received type through PacketCases.BY_TYPE to a case and returns an empty packet for
     * the caller to fill with read. Null is returned when the reply has no packet of its own, and
     * readResponse then skips straight to the trailer.
     */
    public CommandResponse createPacket(MessageType messageType, CommInput in) throws IOException {
        CommandResponse cmd = null;
        switch (PacketCases.BY_TYPE[messageType.ordinal()]) {
        case 1:
            cmd = this.statusPacket;
            break;
        case 2:
            cmd = this.infoPacket;
            break;
        case 3:
            cmd = new EventPacket();
            break;
        case 4:
            cmd = new ObjectRequestPacket();
            break;
        case 5:
            cmd = new ClassDumpPacket();
            break;
        case 6:
            cmd = new ThreadStatePacket();
            break;
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
            cmd = new EmptyPacket();
            break;
        case 12:
            cmd = new GcPacket();
            break;
        case 13:
            cmd = new ErrorMessage();
            break;
        case 14:
            cmd = new ClassInfoPacket(this);
            break;
        case 15:
            cmd = new ListPacket();
            break;
        case 16:
            cmd = new ConfigPacket();
            break;
        case 17:
            cmd = new EventHandlerPacket(this);
            break;
        case 18:
            cmd = new ResetPacket();
            break;
        case 19:
            // The flag passed is the inverse of the attached state reported in the session info.
            cmd = this.session.takePacket(!this.isAttached());
            break;
        case 20:
            cmd = new FlagPacket();
            break;
        case 21:
            cmd = new ThreadPacket();
            break;
        case 22:
            cmd = new StartPacket();
            break;
        case 23:
            cmd = new DataPacket();
            break;
        case 24:
            cmd = new StopPacket();
            break;
        case 25:
            cmd = new ReportPacket();
            break;
        case 26:
            // Hands over the packet that startFileTransfer prepared and clears the slot so a new
            // transfer can be started.
            cmd = this.pendingTransfer;
            this.pendingTransfer = null;
            break;
        case 27:
            // Session info is read and applied here, leaving cmd null, so no packet object is
            // returned for this type.
            this.readSessionInfo(in);
            break;
        case 28:
            cmd = new SessionInfoPacket();
            break;
        case 29:
            cmd = new CacheInfoPacket();
            break;
        case 30:
            cmd = new ObjectDumpPacket();
            break;
        case 31:
            cmd = new ConfigurePacket(this.parameterBuffer.getContents());
            break;
        case 32:
            cmd = new ExtraInfoPacket();
            break;
        case 33:
            cmd = new PingPacket();
            break;
        case 34:
            cmd = new ExitPacket();
            break;
        case 35:
            cmd = new EndPacket();
            break;
        // This type and unknown types consume a further long and int from the body; the
        // IOException thrown here ends the run loop through its disconnect path.
        case 36:
            in.readLong();
            in.readInt();
            throw new IOException("disconnect");
        default:
            in.readLong();
            in.readInt();
        }

        return cmd;
    }

    /**
     * Marks the connection as local before the subclass starts the session, and reports FINISHED
     * when startSession returns true.
     */
    protected void performInitialRead() throws IOException {
        this.connectionState = ConnectionState.LOCAL;
        if (this.startSession()) {
            this.dispatchEvent(new AgentEvent(this, AgentEventType.FINISHED, null));
        }

    }

    /**
     * The fields are read in stream order, so a change here must match the agent's writer exactly;
     * the body begins with a further long and int that are discarded.
     */
    private void readSessionInfo(CommInput in) throws IOException {
        in.readLong();
        in.readInt();
        this.connectionState = ConnectionState.fromValue(in.readInt());
        this.attached = in.readBoolean();
        this.ready = in.readBoolean();
        this.vmName = in.readUTF();
        this.vmVersion = in.readUTF();
        this.startTime = in.readLong();
        this.sessionTime = in.readLong();
        this.runTime = in.readLong();

        // An unknown error level value is mapped to DEFAULT instead of failing the whole read.
        try {
            this.errorLevel = ErrorLevel.fromValue(in.readInt());
        } catch (AssertionError e) {
            this.errorLevel = ErrorLevel.DEFAULT;
        }

        this.debugMode = in.readBoolean();
        String path = in.readUTF();
        // The agent may name a file in the temporary folder; if it is accessible here, it is deleted
        // and the fact remembered. A file anywhere else is left alone.
        if (!path.equals("")) {
            File file = new File(path);
            // Only a file whose canonical parent equals the canonical temp directory qualifies, so
            // a file in a subfolder of the temp directory is kept.
            if (file.exists() && file.canRead() && new File(System.getProperty("java.io.tmpdir")).getCanonicalFile()
                    .equals(file.getCanonicalFile().getParentFile())) {
                this.fileDeleted = true;
                file.delete();
            }
        }

        // Like performInitialRead, a true result from startSession is reported as FINISHED.
        if (this.startSession()) {
            this.dispatchEvent(new AgentEvent(this, AgentEventType.FINISHED, null));
        }

    }

    // Reads the magic trailer; if it does not match, bytes are consumed until it does.
    private static void skipToMagic(DataReader reader) throws IOException {
        // Reads eight bytes as a sliding window; on a mismatch the window shifts left one byte and
        // takes the next byte from the stream. For example, if two stray bytes come before the
        // trailer, two shifts line the window up and the method returns with the stream positioned
        // after the trailer. An end of stream raises an IOException from the reader.
        byte[] temp = new byte[magicBytes.length];
        reader.readFully(temp);
        if (!Arrays.equals(temp, magicBytes)) {
            System.err.println("Magic number not found. Skipping til next one.");

            for (byte b : temp) {
                System.err.print(Integer.toHexString(b) + ", ");
            }

            System.err.println();

            while (!Arrays.equals(temp, magicBytes)) {
                for (int i = 0; i < magicBytes.length - 1; ++i) {
                    temp[i] = temp[i + 1];
                }

                temp[magicBytes.length - 1] = reader.readByte();
            }
        }

    }

    /**
     * Reads the reply header, builds and fills the packet, reads its extras and an attached event,
     * then consumes the trailer. A type of 0 returns null at once without reading a trailer.
     */
    private CommandResponse readResponse(DataReader reader) throws IOException {
        this.countingInput.resetCount();
        this.responseTime = reader.readLong();
        int typeValue = reader.readInt();
        CommandResponse response;
        if (typeValue == 0) {
            return null;
        } else {
            MessageType rcvType = MessageType.fromId(typeValue);
            // createPacket may itself read from the stream for some types, so it must run before
            // response.read.
            response = this.createPacket(rcvType, reader);
            if (response != null) {
                response.setMessageType(rcvType);
                response.read(reader);
                if (DEBUG) {
                    System.err.println("read " + response.getClass().getName() + " (" + this.countingInput.getCount() + " bytes )");
                }

                // Extras follow the packet body and must be read before any attached event, which
                // comes after them in the stream.
                this.readExtras(reader, response);
                // An attached event is read as a separate EventPacket with its own extras and sent
                // to the sink right away, before the main response reaches run.
                if (response.hasEvent()) {
                    this.countingInput.resetCount();
                    EventPacket event = new EventPacket();
                    event.read(reader);
                    if (DEBUG) {
                        System.err.println("read " + event.getClass().getName() + " (" + this.countingInput.getCount() + " bytes )");
                    }

                    this.readExtras(reader, event);
                    if (DEBUG) {
                        System.err.println("raising event " + event.getEventId());
                    }

                    this.dispatchEvent(new AgentEvent(this, AgentEventType.RESPONSE, event));
                }
            }
        }

        // Reached for every non-zero type, including replies with no packet, so the stream is
        // always realigned on the trailer before the next command.
        skipToMagic(reader);
        return response;
    }

    /**
     * Counters come before parameters in the stream, and this order must match the agent's writer.
     * New parameters are applied to the shared counter store right after they are read.
     */
    private void readExtras(DataReader reader, CommandResponse response) throws IOException {
        if (response.hasCounters()) {
            this.countingInput.resetCount();
            this.counters.read(reader);
            if (DEBUG) {
                System.err.println("read " + this.counters.getClass().getName() + " (" + this.countingInput.getCount() + " bytes )");
            }
        }

        if (response.hasParameters()) {
            this.countingInput.resetCount();
            this.parameterBuffer.setSocketMode(this.usesSocketMode());
            this.parameterBuffer.read(reader);
            this.counters.applyParameters(this.parameterBuffer);
            if (DEBUG) {
                System.err.println("read " + this.parameterBuffer.getClass().getName() + " (" + this.countingInput.getCount() + " bytes )");
            }
        }

    }

    /**
     * Decides how parameterBuffer parses its records; by default it follows the attached flag from
     * the session info, and subclasses may override it.
     */
    protected boolean usesSocketMode() {
        return this.isAttached();
    }

    /**
     * Called by run for every non-null reply, whether from the agent or from the local handler. A
     * session info reply updates the cached comm state and run time, and a present handler may
     * apply its filter to the response.
     */
    protected CommandResponse onResponse(CommandResponse response) throws IOException {
        if (response instanceof SessionInfoPacket) {
            SessionInfoPacket sessionInfo = (SessionInfoPacket) response;
            this.commState = sessionInfo.getCommState();
            this.runTime = sessionInfo.getRunTime();
        }

        if (this.handler != null) {
            this.handler.applyFilter(response);
        }

        return response;
    }

    /**
     * Once a name map is stored, the run loop stops queuing NAME_MAP requests; a cache reply
     * without a map leaves the previous map in place.
     */
    private void captureNameMap(CommandResponse response) {
        if (response instanceof CacheInfoPacket) {
            CacheInfoPacket cip = (CacheInfoPacket) response;
            if (cip.hasNameMap()) {
                this.nameMap = cip.getNameMap();
            }
        }

    }

    /**
     * The session thread body. A stored error from before the start is reported without
     * connecting. If openConnection returns false, nothing is dispatched and only the queue is
     * cleared.
     */
    public void run() {
        try {
            this.cancelRequested = false;
            if (this.lastError != null) {
                this.dispatchEvent(new AgentEvent(this, AgentEventType.ERROR, new ThrowablePayload(this.lastError, this.outputFile)));
                return;
            }

            if (this.openConnection()) {
                boolean ok;
                try {
                    ok = this.initialize();
                } catch (NullPointerException e) {
                    this.closeConnection();
                    if (this.lastError != null) {
                        this.dispatchEvent(new AgentEvent(this, AgentEventType.ERROR, new ThrowablePayload(this.lastError, this.outputFile)));
                        return;
                    }

                    this.dispatchEvent(new AgentEvent(this, AgentEventType.DISCONNECTED, null));
                    return;
                } catch (IOException e) {
                    this.closeConnection();
                    this.dispatchEvent(new AgentEvent(this, AgentEventType.CONNECTION_FAILED, null));
                    return;
                }

                if (ok) {
                    this.connected = true;
                    // The first command of every session tells the agent whether the connection is
                    // encrypted.
                    this.addCommand(MessageType.SESSION_START, new BoolPayload(this.isEncrypted()));

                    CommandEnvelope env;
                    do {
                        // Until a name map arrives, a NAME_MAP request is kept in the queue;
                        // enqueueUnique prevents duplicates across loop passes.
                        if (this.nameMap == null) {
                            this.enqueueUnique(MessageType.NAME_MAP);
                        }

                        synchronized (this.commandQueue) {
                            while (this.commandQueue.size() == 0) {
                                try {
                                    this.commandQueue.wait();
                                } catch (InterruptedException e) {
                                }
                            }

                            // peek, not poll: the command stays in the queue while it executes, so
                            // waitForPending keeps blocking until it is finished.
                            env = this.commandQueue.peek();
                        }

                        this.cancelRequested = false;
                        // Runs outside the queue lock so other threads can keep queuing commands
                        // while this one waits on the stream.
                        CommandResponse response = this.executeCommand(env);
                        // An error recorded while handling the command is turned into an
                        // IOException so the session ends through the error path below.
                        if (this.lastError != null) {
                            throw new IOException();
                        }

                        if (response != null) {
                            CommandResponse r = this.onResponse(response);
                            if (this.lastError != null) {
                                throw new IOException();
                            }

                            if (DEBUG) {
                                System.err.println("raising event " + r.getEventId());
                            }

                            this.dispatchEvent(new AgentEvent(this, AgentEventType.RESPONSE, r));
                            this.captureNameMap(r);
                        }

                        // Cleared after every command that completes without an exception, so an
                        // old error does not end the session later.
                        this.lastError = null;
                        synchronized (this.commandQueue) {
                            // Removes the entry peeked above; executeNow never queues its
                            // envelope, so the head is still this command. notifyAll wakes
                            // waitForPending and producers.
                            this.commandQueue.removeFirst();
                            this.commandQueue.notifyAll();
                        }
                    } while (env.commandType != MessageType.DISCONNECT && env.commandType != MessageType.EXIT && env.commandType != MessageType.DISCONNECT_KEEP_AGENT);

                    // A normal end reuses the IOException path, so cleanup is the same and
                    // DISCONNECTED is dispatched unless an error was recorded.
                    throw new IOException("regular disconnect");
                }
            }
        } catch (IOException e) {
            if (printCommExceptions) {
                e.printStackTrace();
            }

            try {
                this.releaseHandler();
            } catch (Throwable ignored) {
            }

            this.closeConnection();
            if (this.lastError != null) {
                this.dispatchEvent(new AgentEvent(this, AgentEventType.ERROR, new ThrowablePayload(this.lastError, this.outputFile)));
                return;
            }

            this.dispatchEvent(new AgentEvent(this, AgentEventType.DISCONNECTED, null));
        } catch (Throwable e) {
            if (printCommExceptions) {
                e.printStackTrace();
            }

            try {
                this.releaseHandler();
            } catch (Throwable ignored) {
            }

            this.closeConnection();
            if (this.lastError != null) {
                this.dispatchEvent(new AgentEvent(this, AgentEventType.ERROR, new ThrowablePayload(this.lastError, this.outputFile)));
            } else {
                this.dispatchEvent(new AgentEvent(this, AgentEventType.DISCONNECTED, null));
            }

            // OutOfMemoryError is rethrown only after the handler is released and the listener has
            // been told, so the thread dies with that error; other throwables end quietly.
            if (e instanceof OutOfMemoryError) {
                e.printStackTrace();
                throw (OutOfMemoryError) e;
            }
        } finally {
            // The session is over: queued commands will never run, so their waiters are released.
            this.connected = false;
            synchronized (this.commandQueue) {
                this.commandQueue.clear();
                this.commandQueue.notifyAll();
            }
        }
    }

    /**
     * Sends the version request as a command with id 0, then expects the agent's marker int
     * followed by its version string. A wrong marker fails with CONNECTION_FAILED; otherwise the
     * agent's version must equal the frontend's "32" string, or VERSION_MISMATCH is dispatched. On
     * success the marker is echoed back to confirm.
     */
    protected boolean handshakeVersion() throws IOException {
        this.writer.writeInt(MessageType.PROTOCOL_VERSION.getId());
        this.writer.writeInt(0);
        this.writer.flush();
        int magic = this.reader.readInt();
        if (magic != 0xCAFED00D) {
            System.err.println("protocol version: wrong magic number: " + Integer.toHexString(magic));
            this.dispatchEvent(new AgentEvent(this, AgentEventType.CONNECTION_FAILED, null));
            return false;
        } else {
            String agentVersion = this.reader.readUTF();
            boolean versionOk = "32".startsWith("@") || agentVersion.equals("32");
            if (!versionOk) {
                System.err.println("wrong protocol version: library: " + agentVersion + " frontend: " + "32");
            }

            if (!versionOk) {
                this.dispatchEvent(new AgentEvent(this, AgentEventType.VERSION_MISMATCH, null));
                return false;
            } else {
                this.writer.writeInt(0xCAFED00D);
                this.writer.flush();
                return true;
            }
        }
    }

    /**
     * Must run before any command is sent, because the protocol version and serial it reads are
     * applied to both reader and writer and change how later data is encoded. The first four reads
     * consume a reply header with its timestamp and a second long and int, matching the layout
     * readSessionInfo skips.
     */
    protected void negotiateSession() throws IOException {
        this.writer.writeInt(MessageType.SESSION_INIT.getId());
        this.writer.writeInt(0);
        this.writer.flush();
        this.responseTime = this.reader.readLong();
        this.reader.readInt();
        this.reader.readLong();
        this.reader.readInt();
        this.protocolVersion = this.reader.readInt();
        this.reader.setProtocolVersion(this.protocolVersion);
        this.writer.setProtocolVersion(this.protocolVersion);
        long serial = this.reader.readSerial();
        this.reader.setSerial(serial);
        this.writer.setSerial(serial);
    }

    /**
     * Every failing step closes the connection before returning false; the failed handshake has
     * already dispatched its own event.
     */
    private boolean initialize() throws IOException {
        if (!this.handshakeVersion()) {
            this.closeConnection();
            return false;
        } else {
            this.negotiateSession();
            if (!this.afterInitialize(this.writer, this.reader)) {
                this.closeConnection();
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Hook for subclasses to do further setup on the negotiated streams; returning false makes
     * initialize close the connection and fail.
     */
    protected boolean afterInitialize(DataWriter writer, DataReader reader) throws IOException {
        return true;
    }

    public void clearEventSink() {
        this.eventSink = null;
    }

    public int enqueue(MessageType messageType) {
        return this.addCommand(messageType, null);
    }

    /**
     * Returns -1 when a command of the same type is already queued, including one that is
     * executing at the head of the queue.
     */
    public int enqueueUnique(MessageType messageType) {
        return this.enqueueIfAbsent(messageType, null);
    }

    public int enqueueIfAbsent(MessageType messageType, CommandData arg) {
        synchronized (this.commandQueue) {
            Iterator<CommandEnvelope> iterator = this.commandQueue.iterator();

            CommandEnvelope queued;
            do {
                if (!iterator.hasNext()) {
                    return this.addCommand(messageType, arg);
                }

                queued = iterator.next();
            } while (queued.commandType != messageType);

            return -1;
        }
    }

    /**
     * Flag commands are given the current file-deleted state at queue time. The new id is returned
     * so that callers can match it against the event id of the reply.
     */
    public int addCommand(MessageType messageType, CommandData arg) {
        if (arg instanceof FlagCommand) {
            ((FlagCommand) arg).setFileDeleted(this.fileDeleted);
        }

        synchronized (this.commandQueue) {
            CommandEnvelope env = new CommandEnvelope(messageType, arg, ++this.eventCounter);
            this.commandQueue.add(env);
            if (DEBUG) {
                System.err.println("added command " + messageType + " to commandList, id " + env.commandId);
            }

            this.commandQueue.notifyAll();
            return env.commandId;
        }
    }

    /**
     * Runs the command on the calling thread without queuing it and returns the reply directly
     * instead of dispatching it. The queue lock is held throughout, so no other thread can queue
     * or dequeue until it returns.
     */
    public CommandResponse executeNow(MessageType mt, CommandData cmd) throws IOException {
        synchronized (this.commandQueue) {
            return this.executeCommand(new CommandEnvelope(mt, cmd, ++this.eventCounter));
        }
    }

    /**
     * Synchronized so this and the run loop never write to the stream at the same time. A
     * cancellation during the command makes it return null instead of raising an exception.
     */
    protected synchronized CommandResponse executeCommand(CommandEnvelope env) throws IOException {
        if (DEBUG) {
            System.err.println("executing command " + env.commandType + ", event id " + env.commandId + ", attached " + this.connected);
        }

        CommandResponse response = null;

        try {
            if (this.connected) {
                if (this.canHandleLocally(env)) {
                    response = this.handleLocally(env);
                    if (DEBUG) {
                        System.err.println("handled java command " + env.commandType + ", event id " + env.commandId);
                    }
                } else {
                    response = this.sendCommandBytes(env);
                }
            }
        } catch (CancelException e) {
        }

        return response;
    }

    /**
     * Each attempt writes type, id and the argument length three times, then flushes and waits for
     * a boolean. False means the header was accepted, and the CRC32 of the arguments and the bytes
     * follow; a second false ends the loop. A true answer to either stage sends resync padding and
     * repeats the whole command, with no limit on retries.
     */
    private CommandResponse sendCommandBytes(CommandEnvelope env) throws IOException {
        while (true) {
            this.countingOutput.resetCount();
            this.writer.writeInt(env.commandType.getId());
            this.writer.writeInt(env.commandId);
            byte[] argBytes = this.serializeArgs(env);
            this.writer.writeInt(argBytes.length);
            this.writer.writeInt(argBytes.length);
            this.writer.writeInt(argBytes.length);
            this.writer.flush();
            if (!this.reader.readBoolean()) {
                CRC32 crc = new CRC32();
                crc.reset();
                crc.update(argBytes);
                // Only the low 32 bits of the CRC value are sent, which is all CRC32 produces.
                this.writer.writeInt((int) crc.getValue());
                this.writer.write(argBytes);
                this.writer.flush();
                if (!this.reader.readBoolean()) {
                    break;
                }

                if (DEBUG) {
                    System.err.println("wrong crc for command " + env.commandType + " (" + this.countingOutput.getCount() + " bytes), event id " + env.commandId);
                }

                this.sendResyncPadding();
            } else {
                if (DEBUG) {
                    System.err.println("wrong length for command " + env.commandType + " (" + this.countingOutput.getCount() + " bytes), event id " + env.commandId);
                }

                this.sendResyncPadding();
            }
        }

        if (DEBUG) {
            System.err.println("wrote command " + env.commandType + " (" + this.countingOutput.getCount() + " bytes), event id " + env.commandId);
        }

        return this.readResponse(this.reader);
    }

    /**
     * Writes 1000 zero bytes and a single 1 without flushing; the padding goes out with the next
     * attempt's flush.
     */
    private void sendResyncPadding() throws IOException {
        for (int i = 0; i < 1000; ++i) {
            this.writer.write(0);
        }

        this.writer.write(1);
    }

    /**
     * Arguments are encoded into a separate buffer using the session's protocol version so their
     * length and CRC are known before anything is sent. A null payload gives an empty array and a
     * length of 0.
     */
    private byte[] serializeArgs(CommandEnvelope env) throws IOException {
        byte[] ret;
        if (env.payload != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataWriter writer = new DataWriter(os);
            writer.setProtocolVersion(this.protocolVersion);
            env.payload.write(writer);
            writer.flush();
            ret = os.toByteArray();
        } else {
            ret = new byte[0];
        }

        return ret;
    }

    protected void setCurrentEvent(int id) {
        this.currentEvent = id;
    }

    /**
     * Stores the command id as currentEvent so progress events raised by the handler carry this
     * command's id. The reply is stamped with type, id and local time. When a follow-up exists,
     * the reply is dispatched first and the follow-up then runs on this thread, while the reply is
     * still returned to the caller.
     */
    protected CommandResponse handleLocally(CommandEnvelope env) throws IOException {
        this.currentEvent = env.commandId;
        if (this.handler == null) {
            return null;
        } else {
            try {
                CommandResult cmd = this.handler.handle(env.commandType, env.payload);
                if (cmd.getResponse() != null) {
                    cmd.getResponse().setMessageType(env.commandType);
                    cmd.getResponse().setEventId(env.commandId);
                    cmd.getResponse().setTimestamp(System.currentTimeMillis());
                }

                if (cmd.getFollowUp() != null) {
                    if (cmd.getResponse() != null) {
                        this.dispatchEvent(new AgentEvent(this, AgentEventType.RESPONSE, cmd.getResponse()));
                    }

                    cmd.runFollowUp();
                }

                return cmd.getResponse();
            } catch (CancelException e) {
                throw e;
            } catch (RuntimeException e) {
                this.recordError(e);
                throw e;
            } catch (IOException e) {
                this.recordError(e);
                throw e;
            } catch (Error e) {
                this.recordError(e);
                throw e;
            }
        }
    }

    /**
     * Clears the flag before throwing, so a single cancel aborts exactly one operation.
     */
    public void checkCancel() {
        if (this.cancelRequested) {
            this.cancelRequested = false;
            throw new CancelException();
        }
    }

    public void raiseEvent(EventType type, int level, String path) {
        this.raiseEventWith(type, level, this.currentEvent, path);
    }

    /**
     * Checks for cancellation first, so every progress report is a place where work can be
     * cancelled. Only a change of type or level is sent: reporting (X, 5) twice sends one event,
     * and a later (X, 6) is sent again. A change only in id or path is dropped.
     */
    public void raiseEventWith(EventType type, int level, int id, String path) {
        this.checkCancel();
        if (type != this.lastEventType || level != this.lastLevel) {
            this.lastEventType = type;
            this.lastLevel = level;
            if (this.eventSink != null) {
                this.eventSink.handleEvent(new AgentEvent(this, type, level, id, path));
            }
        }

    }

    protected boolean canHandleLocally(CommandEnvelope env) {
        return this.handler != null && this.handler.isSupported(env.commandType, env.payload);
    }

    protected void sleepFor(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }

    }

    /**
     * Sink exceptions are printed and not passed on, so a faulty listener cannot end the
     * communication thread.
     */
    protected void dispatchEvent(AgentEvent e) {
        if (e.getType() == AgentEventType.FINISHED) {
            this.ended = true;
        }

        if (this.eventSink != null) {
            try {
                this.eventSink.handleEvent(e);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    public ConnectionState getConnectionState() {
        return this.connectionState;
    }

    public boolean isAttached() {
        return this.attached;
    }

    public boolean isReady() {
        return this.ready;
    }

    public boolean isDebugMode() {
        return this.debugMode;
    }

    public boolean isHotSpot() {
        // The version test is a string comparison, so "1.8.0" passes and "1.5.0" fails. It
        // requires the VM name and version from the session info to have been read.
        return (this.vmName.startsWith("Java HotSpot") || this.vmName.startsWith("OpenJDK")) && this.vmVersion.compareTo("1.6") >= 0;
    }

    public int getProtocolVersion() {
        return this.protocolVersion;
    }

    /**
     * Blocks until the queue is empty, which happens when the run loop has removed every command
     * or when the session ends and the queue is cleared. Interrupts are printed and the wait goes
     * on.
     */
    public void waitForPending() {
        if (DEBUG) {
            System.err.println("wait for pending events");
        }

        synchronized (this.commandQueue) {
            while (!this.commandQueue.isEmpty()) {
                try {
                    this.commandQueue.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (DEBUG) {
            System.err.println("no more pending events");
        }

    }

    public List<EventHandlerPacket.Filter> getFilters() {
        return this.filters;
    }

    public void setFilters(List<EventHandlerPacket.Filter> filters) {
        this.filters = filters;
    }

    public ErrorLevel getErrorLevel() {
        return this.errorLevel;
    }

    public boolean supportsBatch() {
        return true;
    }

    public boolean hasHandler() {
        return this.handler != null;
    }

    public boolean isHandlerPaused() {
        return this.handler != null && this.handler.hasDominator();
    }

    public TransferSession getSession() {
        return this.session;
    }

    public boolean hasEnded() {
        return this.ended;
    }

    /**
     * Takes effect from the next command, since canHandleLocally checks the handler for each
     * command.
     */
    public void setHandler(HeapSnapshot handler) {
        this.handler = handler;
    }

    protected HandlerContext getHandler() {
        return this.handler;
    }

    public boolean isFileDeleted() {
        return this.fileDeleted;
    }

    protected CommOutput getOutput() {
        return this.output;
    }
}
