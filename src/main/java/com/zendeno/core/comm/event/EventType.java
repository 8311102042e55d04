/*
 * Names the stages reported in progress events.
 */
package com.zendeno.core.comm.event;

/**
 * The kind of a progress event: PROGRESS while the agent writes a snapshot, the others while a
 * heap is analysed and saved.
 */
public enum EventType {
    PROGRESS, TRAVERSE, REFERRERS, INDEX, READY, SAVE_START
}
