/*
 * Holds one named event with its timestamp and its own copy of the string properties; status is
 * set to 0 at construction.
 */
package tv.qualelor.agent;

public final class TrackedEvent {
    private String name;
    private String[] properties;
    private int status;
    private long timestamp;

    public TrackedEvent(String name, long timestamp, String[] properties) {
        // The byte argument only selects the private constructor; its value is never read.
        this(name, timestamp, properties, (byte) 0);
    }

    private TrackedEvent(String name, long timestamp, String[] properties, byte b) {
        this.name = name;
        this.timestamp = timestamp;
        if (properties != null) {
            // Cloning keeps later changes to the caller's array out of the event; a null array
            // becomes empty.
            this.properties = properties.clone();
        } else {
            this.properties = new String[0];
        }
        this.status = 0;
    }

    public final String getName() {
        return this.name;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Returns the stored array itself rather than a copy.
     */
    public final String[] getProperties() {
        if (this.properties == null) {
            this.properties = new String[0];
        }
        return this.properties;
    }
}
