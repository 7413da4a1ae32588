/*
 * Holds one agent event: a name, a timestamp, string properties and a set of numeric fields, plus
 * two nested enums for severity codes and filter labels. Most fields are read and written through
 * plain accessors, but delta, sequence and mode have no setters and can only be set through the
 * full constructor. The flags field doubles as a severity code that getSeverityName turns into a
 * label, using the Severity enum's codes plus CLEARANCE. The no-argument constructor leaves every
 * numeric field at zero, the strings null, and the property map to be created on first access.
 */
package tv.qualelor.agent;

import java.util.Hashtable;
import java.util.Map;

/**
 * Package-private and final, so only code in this package can create or read records.
 */
final class EventRecord {
    private String name;
    private long timestamp;
    private Map<String, String> properties;
    /**
     * Neither constructor sets this; it stays false until setAssetised is called.
     */
    private boolean assetised = false;
    private long eventId = 0L;
    private long flags = 0L;
    private long dateTime = 0L;
    private long durationMs = 0L;
    private long metric0 = 0L;
    private long metric1 = 0L;
    private long metric2 = 0L;
    private long metric3 = 0L;
    private long rank0 = 0L;
    private long rank1 = 0L;
    private long rank2 = 0L;
    private long rank3 = 0L;
    private long delta = 0L;
    private long sequence = 0L;
    private long mode = 0L;
    /**
     * Both constructors leave this null; only setFilter assigns it.
     */
    private String filter;

    EventRecord() {
    }

    /**
     * The map is stored by reference, so changes made through getProperties reach the caller's
     * map. assetised and filter are not parameters and keep their defaults.
     */
    EventRecord(String name, long timestamp, Map<String, String> properties, long eventId, long flags, long dateTime, long durationMs, long metric0, long metric1, long metric2, long metric3, long rank0, long rank1, long rank2, long rank3, long delta, long sequence, long mode) {
        this.name = name;
        this.timestamp = timestamp;
        this.properties = properties;
        this.eventId = eventId;
        this.flags = flags;
        this.dateTime = dateTime;
        this.durationMs = durationMs;
        this.metric0 = metric0;
        this.metric1 = metric1;
        this.metric2 = metric2;
        this.metric3 = metric3;
        this.rank0 = rank0;
        this.rank1 = rank1;
        this.rank2 = rank2;
        this.rank3 = rank3;
        this.delta = delta;
        this.sequence = sequence;
        this.mode = mode;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    // Lazily creates the property map so callers never get null
    public final Map<String, String> getProperties() {
        if (null == this.properties) {
            // Hashtable throws NullPointerException on a null key or value, so nulls must not be
            // put into a lazily created map; a map passed to the constructor follows its own
            // rules.
            this.properties = new Hashtable<>();
        }

        return this.properties;
    }

    public final boolean isAssetised() {
        return this.assetised;
    }

    public final void setAssetised(boolean assetised) {
        this.assetised = assetised;
    }

    public final long getEventId() {
        return this.eventId;
    }

    public final void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public final long getFlags() {
        return this.flags;
    }

    public final void setFlags(long flags) {
        this.flags = flags;
    }

    // Maps the flags value to its severity label
    public final String getSeverityName() {
        // Each code is a multiple of 65536: ALERT is 1 x 65536, ERROR is 3 x 65536 = 196608, and
        // CLEARANCE is 8 x 65536 = 524288. The comparison is exact, so a value such as 65537, with
        // low bits set, yields UNKNOWN.
        String severityName;
        if (0L == this.flags) {
            severityName = "EMERGENCY";
        } else if (65536L == this.flags) {
            severityName = "ALERT";
        } else if (131072L == this.flags) {
            severityName = "CRITICAL";
        } else if (196608L == this.flags) {
            severityName = "ERROR";
        } else if (262144L == this.flags) {
            severityName = "WARNING";
        } else if (327680L == this.flags) {
            severityName = "NOTICE";
        } else if (393216L == this.flags) {
            severityName = "INFO";
        } else if (458752L == this.flags) {
            severityName = "DEBUG";
        } else if (524288L == this.flags) {
            severityName = "CLEARANCE";
        } else {
            severityName = "UNKNOWN";
        }

        return severityName;
    }

    public final long getDateTime() {
        return this.dateTime;
    }

    public final void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public final long getDurationMs() {
        return this.durationMs;
    }

    public final void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public final long getMetric0() {
        return this.metric0;
    }

    public final void setMetric0(long metric0) {
        this.metric0 = metric0;
    }

    public final long getMetric1() {
        return this.metric1;
    }

    public final void setMetric1(long metric1) {
        this.metric1 = metric1;
    }

    public final long getMetric2() {
        return this.metric2;
    }

    public final void setMetric2(long metric2) {
        this.metric2 = metric2;
    }

    public final long getMetric3() {
        return this.metric3;
    }

    public final void setMetric3(long metric3) {
        this.metric3 = metric3;
    }

    public final long getRank0() {
        return this.rank0;
    }

    public final void setRank0(long rank0) {
        this.rank0 = rank0;
    }

    public final long getRank1() {
        return this.rank1;
    }

    public final void setRank1(long rank1) {
        this.rank1 = rank1;
    }

    public final long getRank2() {
        return this.rank2;
    }

    public final void setRank2(long rank2) {
        this.rank2 = rank2;
    }

    public final long getRank3() {
        return this.rank3;
    }

    public final void setRank3(long rank3) {
        this.rank3 = rank3;
    }

    /**
     * delta, sequence and mode have getters only; they come from the full constructor and stay
     * zero with the no-argument one.
     */
    public final long getDelta() {
        return this.delta;
    }

    public final long getSequence() {
        return this.sequence;
    }

    public final long getMode() {
        return this.mode;
    }

    public final String getFilter() {
        return this.filter;
    }

    public final void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * Codes step by 65536 from EMERGENCY at 0, matching the values getSeverityName compares
     * against. UNKNOWN uses Integer.MAX_VALUE, which is not a multiple of 65536.
     */
    public enum Severity {
        EMERGENCY(0),
        ALERT(65536),
        CRITICAL(131072),
        ERROR(196608),
        WARNING(262144),
        NOTICE(327680),
        INFO(393216),
        DEBUG(458752),
        UNKNOWN(Integer.MAX_VALUE);

        private int code;

        private Severity(int code) {
            this.code = code;
        }

        public final int getCode() {
            return this.code;
        }
    }

    /**
     * Each constant carries a lowercase string, so getValue, not name(), gives the lowercase text.
     */
    public enum FilterType {
        NONE("none"),
        LOCATION("location"),
        APP("app"),
        DATA("data"),
        QOS("qos"),
        SESSION("session"),
        DIRECT("direct"),
        HEARTBEAT("heartbeat"),
        NETWORK("network");

        private String value;

        private FilterType(String value) {
            this.value = value;
        }

        public final String getValue() {
            return this.value;
        }
    }
}
