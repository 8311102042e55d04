package com.zendeno.core.snapshot;

/**
 * Where a thread dump's feeds and frames come from; a connection that loads a snapshot is one.
 */
public interface FeedSource {
}
