/*
 * Defines a mutable log record that update fills in place, checking its arguments before any field
 * changes. toString formats the record as timestamp, level/tag, then message.
 */
package com.obmelia.drmagent.v2;

import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;

/**
 * Holds the log entries emitted by the SDK.
 */
public interface DRMLogCallback {
    class DRMLogEntry {
        private DRMLogLevel level;
        private String tag;
        private String message;
        private long timestamp;

        public final void update(DRMLogLevel level, String tag, String message, long timeStamp) {
            DRMAgentRuntime.checkNotNull("DRMLogLevel", level);
            DRMAgentRuntime.checkNotNull("Tag", (Object) tag);
            DRMAgentRuntime.checkNotNull("Message", (Object) message);
            // Long.valueOf never returns null, so this check gets a non-null value for any long,
            // including 0 or negative.
            DRMAgentRuntime.checkNotNull("TimeStamp", Long.valueOf(timeStamp));
            // Fields are assigned only when tag and message are both non-empty, so a rejected call
            // leaves the previous entry unchanged.
            if (message.length() == 0 || tag.length() == 0) {
                throw new IllegalArgumentException("Argument in log event is incorrect.");
            } else {
                this.level = level;
                this.tag = tag;
                this.message = message;
                this.timestamp = timeStamp;
            }
        }

        @Override
        public String toString() {
            // Before any update, this prints "0  null/null: null".
            return this.timestamp + "  " + this.level + "/" + this.tag + ": " + this.message;
        }
    }
}
