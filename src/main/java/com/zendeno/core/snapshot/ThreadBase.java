/*
 * Keeps a named thread's stacks as two parallel lists, a stack id and its start time at each
 * index. mergeStacks appends entries from arrays and asks the subclass through shouldStop which
 * ones to take. write and read save and restore the data in one layout: the name, a count, then an
 * id and a time for each pair.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.util.collection.list.IntArrayList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A named thread with the list of stacks it ran, each with the time it began.
 */
public abstract class ThreadBase {

    private String name;
    /**
     * Every add and clear in this class touches both lists together, so one index means the same
     * stack in both.
     */
    private final IntArrayList stackIds = new IntArrayList();
    private final IntArrayList stackTimes = new IntArrayList();

    protected ThreadBase(String name) {
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IntArrayList getStackIdList() {
        return stackIds;
    }

    /**
     * Appends stackIds[i] and stackTimes[i], from index start on, for each i where shouldStop,
     * given the last stack id held (-1 when none), returns true.
     */
    protected void mergeStacks(int[] stackIds, int[] stackTimes, int start) {
        for (int i = start; i < stackIds.length; i++) {
            int size = this.stackIds.size();
            // The top is read again on each pass, so an entry just appended becomes the top that
            // the next entry is checked against. If shouldStop took only ids unlike the top, ids
            // {5, 5, 7} would append 5 and 7.
            int top = size == 0 ? -1 : this.stackIds.get(size - 1);
            // The stack's time goes into the freq argument. stackTimes must be at least as long as
            // stackIds, or the index throws.
            if (shouldStop(stackIds[i], top, stackTimes[i])) {
                this.stackIds.add(stackIds[i]);
                this.stackTimes.add(stackTimes[i]);
            }
        }
    }

    /**
     * True when the stack with this id ends the top one and is appended after it.
     */
    protected abstract boolean shouldStop(int index, int topStackId, int freq);

    public void write(DataOutput out) throws IOException {
        out.writeUTF(name);
        out.writeInt(stackIds.size());
        for (int i = 0; i < stackIds.size(); i++) {
            out.writeInt(stackIds.get(i));
            out.writeInt(stackTimes.get(i));
        }
    }

    /**
     * Replaces the name and stacks with those in the stream.
     */
    public void read(DataInput in, int version) throws IOException {
        name = in.readUTF();
        // Both lists are cleared so that a read replaces earlier stacks instead of appending to
        // them.
        stackIds.clear();
        stackTimes.clear();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            stackIds.add(in.readInt());
            stackTimes.add(in.readInt());
        }
    }
}
