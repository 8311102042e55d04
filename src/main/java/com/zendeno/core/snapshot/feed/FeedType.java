/*
 * Enumerates the feed kinds and makes a new, empty Feed for each one.
 */
package com.zendeno.core.snapshot.feed;

import com.zendeno.core.snapshot.FeedSource;

/**
 * The kinds of feed a thread dump holds, one feed each, in ordinal order.
 */
public enum FeedType {
    STATES, MONITORS, LOCKS, WAITING, BLOCKED, NET_IO, CPU;

    public static FeedType[] all() {
        // values() returns a new array on each call, so a caller may change it without touching
        // the enum.
        return values();
    }

    public Feed create(FeedSource source) {
        return new Feed(this);
    }

    /**
     * Every stream version carries every feed.
     */
    public boolean supports(int version) {
        return true;
    }
}
