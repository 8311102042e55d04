/*
 * Translates ids between the agent's numbering and the heap file's numbering, in either direction.
 */
package com.zendeno.core.heap;

/**
 * Maps the agent's ids to the ids of the heap file and back.
 */
public interface IdMapper {
    long forward(long id);

    long backward(long id);
}
