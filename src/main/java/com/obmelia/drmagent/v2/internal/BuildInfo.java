package com.obmelia.drmagent.v2.internal;

/**
 * Version and build of the agent, as {@link com.obmelia.drmagent.v2.DRMAgent.DRMAgentFactory#getVersionInfo()} reports them.
 */
public final class BuildInfo {
    public static final String version = AgentVersion.VERSION;
    public static final String buildDate = "unknown";
    public static final String buildNumber = "0";

    private BuildInfo() {
    }
}
