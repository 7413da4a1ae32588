package com.obmelia.drmagent.v2;

/**
 * The Digital Display Control setting for HDMI output.
 */
public enum HDMIControl {
    ALLOW
}
