package com.obmelia.drmagent.v2;

/**
 * The amount of logging of the agent, from none to the most detailed.
 */
public enum DRMLogLevel {
    NONE,
    ERROR,
    WARNING,
    INFO,
    DEBUG,
    TRACE
}
