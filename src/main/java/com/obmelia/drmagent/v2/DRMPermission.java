package com.obmelia.drmagent.v2;

/**
 * Enumerates acceptable permissions, i.e. the types of action that can be
 * executed with content.
 */
public enum DRMPermission {

    /**
     * Play content (e.g. on a speaker or monitor).
     */
    PLAY("permission-play"),

    /**
     * Display/show content on the phone (e.g. image).
     */
    DISPLAY("permission-display"),

    /**
     * Execute content (e.g. games).
     */
    EXECUTE("permission-execute"),

    /**
     * Print content.
     */
    PRINT("permission-print"),

    /**
     * Export the content from the device.
     */
    EXPORT("permission-export"),

    /**
     * Copy content from the protected repository to unprotected repository.
     */
    COPY("permission-copy"),

    /**
     * Determine permission type automatically given a content format.
     */
    AUTO_DETECT("permission-auto");

    /**
     * The value
     */
    private String value;

    /**
     * Creates a new DRM permission.
     * @param value the string value of the permission
     */
    private DRMPermission(String value) {
        // Each value is "permission-" plus the lowercase action name, e.g. PLAY gives
        // "permission-play". AUTO_DETECT breaks the pattern and uses "permission-auto".
        this.value = value;
    }
}
