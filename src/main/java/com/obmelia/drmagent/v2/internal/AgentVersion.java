package com.obmelia.drmagent.v2.internal;

/**
 * The agent's version string, reported with the content's analytics parameters.
 */
public final class AgentVersion {
    public static final String VERSION = "2.0";

    private AgentVersion() {
    }
}
