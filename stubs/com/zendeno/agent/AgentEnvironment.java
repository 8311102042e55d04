/*
 * Stand-in for the profiling agent's environment settings (outside code, not part of this
 * library). The real agent's settings are not available; this reads one system property.
 */
package com.zendeno.agent;

public final class AgentEnvironment {
    private AgentEnvironment() {
    }

    /** True when the system property zendeno.randomPorts is "true". */
    public static boolean useRandomPorts() {
        return Boolean.getBoolean("zendeno.randomPorts");
    }
}
