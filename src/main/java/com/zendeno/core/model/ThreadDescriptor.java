/*
 * Describes a thread by its id and name, two matching arrays of stack ids and start times, and an
 * end time set apart from construction. The arrays are held exactly as passed and handed out as
 * is, so a change made through a getter shows in the descriptor.
 */
package com.zendeno.core.model;

/**
 * A thread's id and name, and the stacks it ran: stack ids, each with the time it began.
 */
public class ThreadDescriptor {

    private final Long threadId;
    private final String threadName;
    private final int[] stackIds;
    private final int[] stackTimes;
    /**
     * 0 until setEndTime is called.
     */
    private long endTime;

    public ThreadDescriptor(Long threadId, String threadName) {
        // A thread with no stacks gets two empty arrays, never null.
        this(threadId, threadName, new int[0], new int[0]);
    }

    public ThreadDescriptor(Long threadId, String threadName, int[] stackIds, int[] stackTimes) {
        this.threadId = threadId;
        this.threadName = threadName;
        this.stackIds = stackIds;
        this.stackTimes = stackTimes;
    }

    public Long getThreadId() {
        return threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public int[] getStackIds() {
        return stackIds;
    }

    public int[] getStackTimes() {
        return stackTimes;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
