/*
 * Holds the agent version as a single string constant.
 */
package tv.qualelor.agent;

public final class AgentVersion {
    public static final String VERSION = "15";
}
