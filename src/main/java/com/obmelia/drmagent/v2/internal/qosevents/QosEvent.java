/*
 * Carries one QOS occurrence to QOSManagerImpl.addEvent: the base class holds the session id,
 * stream URI and an EventType tag, and each nested subclass fixes that tag in its constructor and
 * adds the payload that the manager casts to.
 */
package com.obmelia.drmagent.v2.internal.qosevents;

import com.obmelia.drmagent.v2.qos.QOSInfo;

import java.net.URI;
import java.util.UUID;

public class QosEvent {

    public static enum EventType {
        BITRATE_SWITCH,
        DOWNLOAD,
        ERROR;
    }

    /**
     * Specific events
     */

    public static final class ErrorEvent extends QosEvent {

        public QOSInfo.Error error;

        public ErrorEvent(UUID sessionId, URI uri, QOSInfo.Error error) {
            super(sessionId, uri, EventType.ERROR);
            this.error = error;
        }
    }

    public static final class DownloadEvent extends QosEvent {

        public QOSInfo.MediaFragmentDownload fragmentDownload;

        /**
         * Leaves fragmentDownload unset; it must be assigned before the event reaches addEvent,
         * which reads its client type and media fragment.
         */
        public DownloadEvent(UUID sessionId, URI uri) {
            super(sessionId, uri, EventType.DOWNLOAD);
        }
    }

    public static final class BitrateSwitchEvent extends QosEvent {

        public QOSInfo.BitrateSwitch bitrateSwitch;

        public BitrateSwitchEvent(UUID sessionId, URI uri, QOSInfo.BitrateSwitch bitrateSwitch) {

            super(sessionId, uri, EventType.BITRATE_SWITCH);
            this.bitrateSwitch = bitrateSwitch;
        }
    }

    /* ****************************************************************************************************************
     * In Common
     */

    URI uri;

    /**
     * Package-private so QOSManagerImpl reads these fields directly; sessionId is the key for
     * per-session statistics.
     */
    UUID sessionId;

    EventType type;

    public QosEvent(UUID sessionId, URI uri, EventType type) {
        this.uri = uri;
        this.sessionId = sessionId;
        this.type = type;

    }

}
