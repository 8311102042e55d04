/*
 * Holds one thread snapshot and converts it to and from a binary stream. read rebuilds the feeds,
 * then either takes an id, an XML text and a timestamp, or, in the plain form, reads samples,
 * records, frames, flags, threads, feeds and attachments in that fixed order, with each section
 * gated by the stream version. write emits the same plain sequence with no version checks.
 * resetFeeds rebuilds the feeds array and clears the thread and attachment lists before each read,
 * on finish and before a write that has a listener, and the listener is told when a dump is ready
 * or about to be written.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.model.SampleFrame;
import com.zendeno.core.model.SnapshotRecord;
import com.zendeno.core.model.ThreadAttachment;
import com.zendeno.core.comm.protocol.ClassDataPacket;
import com.zendeno.core.cache.LongLongHashMap;
import com.zendeno.core.snapshot.feed.Feed;
import com.zendeno.core.snapshot.feed.FeedType;
import com.zendeno.core.snapshot.feed.FrameEntry;
import com.zendeno.core.util.io.cache.ReadCache;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ThreadDump {

    private int timestamp;
    private int id;
    private String xml;
    /**
     * True after finish or after a read that found the XML form; streams of version 2 or lower
     * carry no flag, so the current value is kept.
     */
    private boolean complete = false;
    private boolean suspended;
    private boolean paused;
    private boolean collecting;

    /**
     * Held as the stream's longs divided by 10000; until readThreads or a setter replaces them,
     * start sits above end.
     */
    private int startTime = Integer.MAX_VALUE;
    private int endTime = -1;

    private List<ThreadNode> threads;
    private List<ThreadAttachment> attachments;
    /**
     * Indexed by FeedType ordinal and sized for every type; slots stay null until resetFeeds fills
     * them.
     */
    private Feed[] feeds;

    private List<FrameEntry> frames;

    private SampleFrame[] samples;
    /**
     * Always the same list instance, because setRecords and readRecords refill it rather than
     * replace it.
     */
    private ArrayList<SnapshotRecord> records = new ArrayList<SnapshotRecord>();

    /**
     * Given to every feed and frame entry created here; setSource only fills it while it is null.
     */
    private FeedSource source;

    private ThreadDumpListener listener;

    public ThreadDump(ThreadDumpListener listener, FeedSource source) {
        this.listener = listener;
        this.source = source;

        attachments = new LinkedList<ThreadAttachment>();
        threads = new LinkedList<ThreadNode>();
        feeds = new Feed[FeedType.all().length];
    }

    public boolean isComplete() {
        return complete;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isCollecting() {
        return collecting;
    }

    public void setCollecting(boolean collecting) {
        this.collecting = collecting;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int start) {
        this.startTime = start;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int end) {
        this.endTime = end;
    }

    public List<ThreadNode> getThreads() {
        return threads;
    }

    /**
     * Linear scan that returns the first node whose descriptor id equals the argument, or null
     * when none matches, which includes a null argument.
     */
    public ThreadNode findThread(Long id) {
        for (ThreadNode threadBase : threads) {
            if (threadBase.getDescriptor().getThreadId().equals(id)) {
                return threadBase;
            }
        }
        return null;
    }

    public Feed[] getFeeds() {
        return feeds;
    }

    public List<FrameEntry> getFrames() {
        return frames;
    }

    public void setFrames(List<FrameEntry> frames) {
        this.frames = frames;
    }

    public SampleFrame[] getSamples() {
        return samples;
    }

    public void setSamples(SampleFrame[] samples) {
        this.samples = samples;
    }

    public ArrayList<SnapshotRecord> getRecords() {
        return records;
    }

    /**
     * Copies the entries into the existing list, which getRecords hands out live; a null argument
     * fails in addAll.
     */
    public void setRecords(ArrayList<SnapshotRecord> records) {
        this.records.clear();
        this.records.addAll(records);
    }

    public List<ThreadAttachment> getAttachments() {
        return attachments;
    }

    /**
     * Installs new feeds from resetFeeds and clears threads and attachments before marking the
     * dump complete, so the listener gets the scalar fields plus any samples, records and frames
     * kept from earlier.
     */
    public void finish() throws IOException {
        resetFeeds();

        complete = true;

        if (listener != null) {
            listener.dumpReady(this);
        }
    }

    /**
     * refMap translates the thread ids stored in the stream into the ids the new ThreadNodes
     * carry. Streams of version 2 or lower take the plain path unless complete was already true.
     */
    public void read(DataInput in, int version, LongLongHashMap refMap) throws IOException {
        resetFeeds();

        if (version > 2) {
            complete = in.readBoolean();
        }

        if (complete) {
            readXml(in, version);
        } else {
            readPlain(in, version, refMap);
        }

        if (listener != null) {
            listener.dumpReady(this);
        }
    }

    /**
     * The order must match write: samples and records only above version 15, frames above 12,
     * attachments above 8, while flags, threads and feeds are present in every version.
     */
    private void readPlain(DataInput in, int version, LongLongHashMap refMap) throws IOException {
        xml = in.readUTF();

        timestamp = in.readInt();

        if (version > 15) {
            readSamples(in, refMap, version);
            readRecords(in, refMap, version);
        }

        if (version > 12) {
            readFrames(in, version);
        }

        readFlags(in, version);

        readThreads(in, version, refMap);

        readFeeds(in, version);

        if (version > 8) {
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                ThreadAttachment data = new ThreadAttachment();
                data.read(in, version);
                attachments.add(data);
            }
        }
    }

    private void readXml(DataInput in, int version) throws IOException {
        id = in.readInt();

        // Above version 4 the text is a length-prefixed UTF-8 byte array, which avoids the
        // 65535-byte limit of the readUTF used by older streams.
        if (version > 4) {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            xml = new String(bytes, "UTF-8");
        } else {
            xml = in.readUTF();
        }

        // drop anything in front of the XML declaration
        int pos = xml.indexOf("<?xml");
        // A missing declaration (-1) or one already at the start (0) leaves the text unchanged.
        if (pos > 0) {
            xml = xml.substring(pos);
        }

        timestamp = in.readInt();
    }

    private void readSamples(DataInput in, LongLongHashMap refMap, int version) throws IOException {
        int count = in.readInt();
        // A count of zero or less reads nothing and keeps the previous samples array.
        if (count > 0) {
            samples = new SampleFrame[count];
            ClassDataPacket.Allocator allocator = ClassDataPacket.allocator();
            for (int i = 0; i < count; i++) {
                SampleFrame frame = allocator.allocate();
                frame.read(in, refMap, version);
                samples[i] = frame;
            }
        }
    }

    private void readRecords(DataInput in, LongLongHashMap refMap, int version) throws IOException {
        int count = in.readInt();
        // Records of an earlier read or setRecords are replaced, not added to.
        records.clear();
        records.ensureCapacity(count);

        // One cache and one instance map serve all records of this read and are dropped
        // afterwards.
        ReadCache cache = new ReadCache();
        HashMap instanceMap = new HashMap();

        for (int i = 0; i < count; i++) {
            SnapshotRecord record = new SnapshotRecord();
            record.read(in, refMap, cache, instanceMap, version);
            records.add(record);
        }
    }

    private void readFrames(DataInput in, int version) throws IOException {
        // The leading flag mirrors writeFrames; when it is false, the existing frames list is left
        // as it was.
        if (in.readBoolean()) {
            frames = new ArrayList<FrameEntry>();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                FrameEntry frame = new FrameEntry(source);
                frame.read(in, version);
                frames.add(frame);
            }
        }
    }

    private void readFlags(DataInput in, int version) throws IOException {
        suspended = in.readBoolean();
        // Streams older than version 6 carry only the suspended flag.
        if (version >= 6) {
            paused = in.readBoolean();
            collecting = in.readBoolean();
        } else {
            paused = false;
            collecting = false;
        }
    }

    private void readThreads(DataInput in, int version, LongLongHashMap refMap) throws IOException {
        // Integer division truncates, so 1234567 becomes 123 and is written back as 1230000; the
        // int cast keeps only 32 bits of larger quotients.
        startTime = (int) (in.readLong() / 10000);
        endTime = (int) (in.readLong() / 10000);

        int nodeCount = in.readInt();
        for (int i = 0; i < nodeCount; i++) {
            // The node gets a descriptor named "unknown" that holds the mapped id; writeThreads
            // later writes that mapped value, not the stored one.
            long desc = refMap.get(in.readLong());
            ThreadNode node = new ThreadNode(Long.valueOf(desc));
            node.read(in, version);
            threads.add(node);
        }
    }

    private void readFeeds(DataInput in, int version) throws IOException {
        for (Feed feed : feeds) {
            // Feeds whose type does not support this version are not read and stay as resetFeeds
            // created them.
            if (feed.getType().supports(version)) {
                feed.read(in, version);
            }
        }
    }

    /**
     * Without a listener nothing is rebuilt, and the current feeds, threads and attachments are
     * written. With a listener, resetFeeds clears threads and attachments first, so beforeWrite
     * must refill them. Sections are written regardless of version, so the output reads back only
     * at a version above 15 that every feed type supports.
     */
    public void write(DataOutput out) throws IOException {
        if (listener != null) {
            resetFeeds();

            listener.beforeWrite(this);
        }

        writeHeader(out);
        writeSamples(out);
        writeRecords(out);
        writeFrames(out);

        writeFlags(out);
        writeThreads(out);
        writeFeeds(out);

        writeAttachments(out);
    }

    private void writeHeader(DataOutput out) throws IOException {
        // The false flag always selects the plain form, even when complete is true, so the id is
        // never written; writeUTF fails on a null xml or on more than 65535 encoded bytes.
        out.writeBoolean(false);

        out.writeUTF(xml);

        out.writeInt(timestamp);
    }

    private void writeSamples(DataOutput out) throws IOException {
        // A null array is written as count 0, which on reading leaves any existing samples
        // untouched.
        int count = samples == null ? 0 : samples.length;
        out.writeInt(count);
        if (count > 0) {
            for (SampleFrame sample : samples) {
                sample.write(out);
            }
        }
    }

    private void writeRecords(DataOutput out) throws IOException {
        int count = records == null ? 0 : records.size();
        out.writeInt(count);
        if (count > 0) {
            for (SnapshotRecord record : records) {
                record.write(out);
            }
        }
    }

    private void writeFrames(DataOutput out) throws IOException {
        if (frames == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeInt(frames.size());
            for (FrameEntry frame : frames) {
                frame.write(out);
            }
        }
    }

    private void writeFlags(DataOutput out) throws IOException {
        out.writeBoolean(suspended);
        out.writeBoolean(paused);
        out.writeBoolean(collecting);
    }

    private void writeThreads(DataOutput out) throws IOException {
        // Reverses the scaling in readThreads using long arithmetic, so 300000 becomes 3000000000
        // without int overflow.
        out.writeLong(this.startTime * 10000L);
        out.writeLong(this.endTime * 10000L);

        out.writeInt(threads.size());
        for (ThreadNode node : threads) {
            node.write(out);
        }
    }

    private void writeAttachments(DataOutput out) throws IOException {
        out.writeInt(attachments.size());
        for (ThreadAttachment data : attachments) {
            data.write(out);
        }
    }

    private void writeFeeds(DataOutput out) throws IOException {
        // Requires resetFeeds to have run at least once, since every slot is written without a
        // null check or a version check.
        for (Feed feed : feeds) {
            feed.write(out);
        }
    }

    /**
     * Creates a new feed bound to the current source for each of seven types and stores it by
     * ordinal. The null check throws if any slot is still empty, which happens on the first call
     * when FeedType has a type not created here.
     */
    private void resetFeeds() {
        threads.clear();
        putFeed(FeedType.STATES.create(source));
        putFeed(FeedType.MONITORS.create(source));
        putFeed(FeedType.LOCKS.create(source));
        putFeed(FeedType.WAITING.create(source));
        putFeed(FeedType.BLOCKED.create(source));
        putFeed(FeedType.NET_IO.create(source));
        putFeed(FeedType.CPU.create(source));

        for (Feed feed : feeds) {
            if (feed == null) {
                throw new AssertionError("feed cannot be null");
            }
        }
        attachments.clear();
    }

    private void putFeed(Feed feed) {
        feeds[feed.getType().ordinal()] = feed;
    }

    /**
     * Takes effect only while no source is set; feeds and frames already created keep the source
     * they were given.
     */
    public void setSource(FeedSource source) {
        if (this.source == null) {
            this.source = source;
        }
    }
}
