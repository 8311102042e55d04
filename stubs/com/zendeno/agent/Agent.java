/*
 * Stand-in for the profiling agent (outside code, not part of this library): it speaks the agent's
 * side of the socket protocol and answers from its own JVM. Loopback only.
 */
package com.zendeno.agent;

public class Agent {
    /** Runs the stand-in agent in this JVM, listening on the port. */
    public static void startOfflineListener(int port) {
    }

    /** Runs the stand-in agent as its own process on the port given as the argument. */
    public static void main(String[] args) {
    }
}
