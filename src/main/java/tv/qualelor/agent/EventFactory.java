/*
 * buildEvent turns an event id plus optional data and range arrays into an EventRecord, or returns
 * null when the record is not kept. It stamps the record with the time and data values, then calls
 * configureEvent in each switch branch. That call sets the name, severity code, filter group,
 * assetised flag and ranks. The branch then checks a group switch in AgentPreferences and, if the
 * switch is on, asks isFiltered whether the record should be dropped. logEvent writes a line
 * whether the record is kept or dropped. configureEvent must come first, because isFiltered reads
 * the flags and filter it sets and logEvent reads the name and ranks.
 */
package tv.qualelor.agent;

import android.content.Context;

/* EventFactory
 *
 * Builds event records from event codes. Records whose group is disabled or
 * filtered out by severity are logged as skipped and dropped (null is returned).
 */
public final class EventFactory {

    /**
     * The result is the configured record when its group switch is on and isFiltered returns
     * false, and null otherwise. Id -1 is the exception: it is configured and returned with no
     * check and no log line. data fills metric0 to metric3 and range is passed on to
     * configureEvent for rank0 to rank3; either may be null or shorter than four entries. Any id
     * without its own case falls through to the default branch as a direct event.
     */
    static EventRecord buildEvent(Context context, int eventId, long[] data, long[] range) {

        // This single clock reading feeds the stored timestamp, dateTime and durationMs, so all
        // three describe the same instant.
        long timestamp = System.currentTimeMillis();

        EventRecord event = new EventRecord();
        event.setEventId(eventId);
        event.setTimestamp(timestamp);

        // seconds relative to the offset epoch
        final long offset = 0L;
        // With offset at 0 this is whole seconds by truncating integer division: a timestamp of
        // 12345 ms gives 12.
        long correctedTimestamp = (timestamp - offset) / 1000;
        if (offset > 0) {
            EventLogger.info(context, "offset", new String[] {
                    "eventId=" + eventId,
                    "timestamp=" + timestamp,
                    "offset=" + offset,
                    "dt_millis=" + (timestamp - offset)
            });
        }
        event.setDateTime(correctedTimestamp);
        // Keeps the milliseconds that the seconds value drops: 12345 ms gives 345, so dateTime *
        // 1000 + durationMs equals the timestamp while offset is 0.
        event.setDurationMs(timestamp % 1000);

        // load the data fields
        if (data != null) {
            // Each metric slot takes the array entry at its index when the array is long enough
            // and 0 otherwise. data {5, 6} gives metrics 5, 6, 0, 0, and any entries past index 3
            // are ignored.
            if (data.length > 0) {
                event.setMetric0(data[0]);
            }
            else {
                event.setMetric0(0);
            }

            if (data.length >= 2) {
                event.setMetric1(data[1]);
            }
            else {
                event.setMetric1(0);
            }

            if (data.length >= 3) {
                event.setMetric2(data[2]);
            }
            else {
                event.setMetric2(0);
            }

            if (data.length >= 4) {
                event.setMetric3(data[3]);
            }
            else {
                event.setMetric3(0);
            }

        }
        else {
            // A null data array gives the same all-zero metrics as an empty one, so metrics are
            // set on every record.
            event.setMetric0(0);
            event.setMetric1(0);
            event.setMetric2(0);
            event.setMetric3(0);
        }

        // *******************************************
        // record any permitted event
        switch (eventId) {

            // gd agent event specific not configurable test event
            case -1:
                // The test branch never consults the preferences, never calls isFiltered and never
                // calls logEvent. An id of -1 therefore always comes back as a configured record.
                configureEvent(event, "test", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.NONE, range, true);
                break;

            // checkpoint
            case 21:
                // Checkpoint, config_loaded and plat_software_ver use the NONE group: the NONE
                // switch gates them and the NONE severity threshold filters them.
                configureEvent(event, "checkpoint", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.NONE, range, false);
                // Every gated branch below follows this shape. The record is kept only if the
                // switch is on and isFiltered returns false. Because && short-circuits, isFiltered
                // does not run when the switch is off.
                if (AgentPreferences.getInstance(context).isNoneActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    // The drop path still logs, with a skip label naming the group, before the
                    // local is cleared. The log therefore shows the data and ranks of records that
                    // were not returned.
                    logEvent(context, event, "none", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // load average
            case 80:
                // Load average is gated by the CPU switch, filtered against the heartbeat severity
                // threshold, and logged with the heartbeat skip label on a drop.
                configureEvent(event, "load_average", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.HEARTBEAT, range, false);
                if (AgentPreferences.getInstance(context).isCpuActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "heartbeat", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // heartbeat
            case 82:
                // Heartbeat uses the heartbeat switch and threshold. On a drop it shares the
                // heartbeat skip label with load average, so the two are told apart in the log
                // only by name and id.
                configureEvent(event, "heartbeat", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.HEARTBEAT, range, false);
                if (AgentPreferences.getInstance(context).isHeartbeatActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "heartbeat", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // video started
            case 127:
                // The session events are gated by the session switch and filtered against the
                // session threshold. They are configured with assetised true, so their log lines
                // end with the (a) suffix.
                configureEvent(event, "video_started", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // audio started
            case 128:
                // Audio start has the same severity, group and gate as video start; only the name
                // and id differ.
                configureEvent(event, "audio_started", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // video resolution
            case 129:
                configureEvent(event, "video_resolution", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // data started
            case 141:
                // The data events are gated by the data switch and filtered against the data
                // severity threshold. A drop is logged with the data skip label.
                configureEvent(event, "data_started", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.DATA, range, true);
                if (AgentPreferences.getInstance(context).isDataActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "data", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // data complete
            case 142:
                configureEvent(event, "data_complete", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.DATA, range, true);
                if (AgentPreferences.getInstance(context).isDataActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "data", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // player buffer underrun
            case 143:
                // Underrun, overflow and player error pass the ERROR code to configureEvent rather
                // than INFO. In isFiltered they are compared with the data threshold using that
                // code.
                configureEvent(event, "data_underrun", EventRecord.Severity.ERROR.getCode(), EventRecord.FilterType.DATA, range, true);
                if (AgentPreferences.getInstance(context).isDataActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "data", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // player buffer overflow
            case 144:
                configureEvent(event, "data_overflow", EventRecord.Severity.ERROR.getCode(), EventRecord.FilterType.DATA, range, true);
                if (AgentPreferences.getInstance(context).isDataActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "data", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // player error
            case 145:
                configureEvent(event, "data_error", EventRecord.Severity.ERROR.getCode(), EventRecord.FilterType.DATA, range, true);
                if (AgentPreferences.getInstance(context).isDataActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "data", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // The position of this case among the others does not affect which branch runs; a
            // switch selects by value alone.
            case 147:
                // data load complete
                configureEvent(event, "data_load_complete", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.DATA, range, true);
                if (AgentPreferences.getInstance(context).isDataActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "data", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // content ready to play
            case 480:
                // Content ready to play belongs to the data group even though it carries NOTICE.
                // The data switch and data threshold decide it.
                configureEvent(event, "content_ready_to_play", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.DATA, range, true);
                if (AgentPreferences.getInstance(context).isDataActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "data", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // network traffic
            case 190:
                // Network traffic and tx traffic are gated by the network switch and filtered
                // against the network severity threshold.
                configureEvent(event, "net_traffic", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.NETWORK, range, false);
                if (AgentPreferences.getInstance(context).isNetworkActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "network", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // memory utilisation
            case 116:
                // Memory utilisation is gated by the memory switch, filtered against the network
                // severity threshold, and logged with the network skip label on a drop.
                configureEvent(event, "dev_mem_util", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.NETWORK, range, false);
                if (AgentPreferences.getInstance(context).isMemoryActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "network", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // tx traffic
            case 194:
                configureEvent(event, "net_tx_traffic", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.NETWORK, range, false);
                if (AgentPreferences.getInstance(context).isNetworkActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "network", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // active network interface
            case 418:
                // The active-interface event is filtered against the network threshold and logged
                // with the network skip label, but the session switch gates it.
                configureEvent(event, "nic_active", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.NETWORK, range, false);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "network", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // device status
            case 419:
                // Device status is filtered against the QoS threshold, gated by the session
                // switch, and logged with the session skip label on a drop.
                configureEvent(event, "device_status1", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.QOS, range, false);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // application status
            case 24:
                // Application status is the only event in the APP group: the app switch gates it
                // and the app severity threshold filters it.
                configureEvent(event, "application_status", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.APP, range, false);
                if (AgentPreferences.getInstance(context).isAppActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "app", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // channel start
            case 160:
                // Channel restored and no service follow the session pattern. no_service passes
                // the ERROR code rather than NOTICE, so it meets the session threshold with a
                // different severity value.
                configureEvent(event, "channel_start", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // channel stop
            case 161:
                configureEvent(event, "channel_stop", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // channel started
            case 162:
                configureEvent(event, "channel_started", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // channel start slow
            case 163:
                // Channel start slow passes the ERROR code while the other channel events pass
                // NOTICE; all of them are in the session group.
                configureEvent(event, "channel_start_slow", EventRecord.Severity.ERROR.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // channel quality
            case 164:
                // Channel quality and channel errors take both the switch and the threshold from
                // the QoS group.
                configureEvent(event, "channel_quality", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.QOS, range, true);
                if (AgentPreferences.getInstance(context).isQosActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "qos", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // channel errors
            case 165:
                configureEvent(event, "channel_errors", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.QOS, range, true);
                if (AgentPreferences.getInstance(context).isQosActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "qos", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // channel restored
            case 293:
                configureEvent(event, "channel_restored", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // no service
            case 294:
                configureEvent(event, "no_service", EventRecord.Severity.ERROR.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // video stalled
            case 187:
                // The stall and resume events and the three stream-info events are filtered
                // against the QoS threshold and logged with the qos skip label, but the session
                // switch gates them.
                configureEvent(event, "av_stalled", EventRecord.Severity.ERROR.getCode(), EventRecord.FilterType.QOS, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "qos", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // video resumed
            case 188:
                configureEvent(event, "av_resume", EventRecord.Severity.ERROR.getCode(), EventRecord.FilterType.QOS, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "qos", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // stream info
            case 325:
                configureEvent(event, "stream_info1", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.QOS, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "qos", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // Stream info 2 and 3 match stream info 1 in severity, group and gate; only the name
            // and id differ.
            case 326:
                configureEvent(event, "stream_info2", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.QOS, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "qos", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            case 327:
                configureEvent(event, "stream_info3", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.QOS, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "qos", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // reset reason
            case 25:
                // The reset-reason event carries CRITICAL in the NONE group. It is filtered
                // against the NONE threshold, but the session switch gates it and a drop is logged
                // with the session skip label.
                configureEvent(event, "crash_reset", EventRecord.Severity.CRITICAL.getCode(), EventRecord.FilterType.NONE, range, false);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // media offset update
            case 551:
                // Media offset update is an INFO session event. Whether it is kept depends on the
                // session switch and on how the INFO code compares with the session threshold.
                configureEvent(event, "media_offset_update", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // PVR start (not filtered by severity)
            case 304:
                configureEvent(event, "pvr_start", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.SESSION, range, true);
                // With no isFiltered call here, only the session switch decides: pvr_start is kept
                // even when its NOTICE code is above the session threshold.
                if (AgentPreferences.getInstance(context).isSessionActive())
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // PVR started
            case 307:
                // Unlike pvr_start just above, PVR started also goes through isFiltered, so the
                // session threshold can drop it.
                configureEvent(event, "pvr_started", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // PVR restored
            case 308:
                configureEvent(event, "pvr_restored", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // PVR start slow
            case 391:
                // PVR start slow is the PVR session event that carries ERROR; the other PVR
                // session events carry NOTICE.
                configureEvent(event, "pvr_start_slow", EventRecord.Severity.ERROR.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // PVR stop
            case 400:
                configureEvent(event, "pvr_stop", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // PVR quality
            case 401:
                // PVR quality and PVR errors take both the switch and the threshold from the QoS
                // group, like their channel and VOD counterparts.
                configureEvent(event, "pvr_quality", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.QOS, range, true);
                if (AgentPreferences.getInstance(context).isQosActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "qos", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // PVR errors
            case 402:
                configureEvent(event, "pvr_errors", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.QOS, range, true);
                if (AgentPreferences.getInstance(context).isQosActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "qos", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // VOD start
            case 251:
                // The VOD start, stop, started, start-slow and restored events follow the session
                // pattern, and start slow carries ERROR.
                configureEvent(event, "vod_start", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // VOD stopped
            case 252:
                configureEvent(event, "vod_stop", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // VOD Started
            case 254:
                configureEvent(event, "vod_started", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // VOD read errors
            case 256:
                // VOD read errors and VOD quality are QoS-gated NOTICE events.
                configureEvent(event, "vod_errors", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.QOS, range, true);
                if (AgentPreferences.getInstance(context).isQosActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "qos", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // VOD start slow
            case 253:
                configureEvent(event, "vod_start_slow", EventRecord.Severity.ERROR.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // VOD quality
            case 255:
                configureEvent(event, "vod_quality", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.QOS, range, true);
                if (AgentPreferences.getInstance(context).isQosActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "qos", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // VOD server info
            case 258:
                // VOD server info is placed in the data group, so the data switch and data
                // threshold decide it rather than the session ones.
                configureEvent(event, "vod_server", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.DATA, range, true);
                if (AgentPreferences.getInstance(context).isDataActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "data", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // VOD restored
            case 295:
                configureEvent(event, "vod_restored", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // SVR pause
            case 369:
                // The SVR pause, resume, fast-forward, fast-back and skip events are INFO session
                // events with identical gating; only the name and id differ.
                configureEvent(event, "svr_pause", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // SVR resume
            case 373:
                configureEvent(event, "svr_resume", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // SVR fastforward
            case 374:
                configureEvent(event, "svr_fastforward", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // SVR fastback
            case 375:
                configureEvent(event, "svr_fastback", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // SVR skip absolute
            case 376:
                configureEvent(event, "svr_skip_absolute", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.SESSION, range, true);
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "session", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // SVR errors single
            case 396:
                // The three SVR error events are QoS-gated and all carry ERROR.
                configureEvent(event, "svc_error_single", EventRecord.Severity.ERROR.getCode(), EventRecord.FilterType.QOS, range, true);
                if (AgentPreferences.getInstance(context).isQosActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "qos", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // SVR errors persist
            case 397:
                configureEvent(event, "svr_error_persists", EventRecord.Severity.ERROR.getCode(), EventRecord.FilterType.QOS, range, true);
                if (AgentPreferences.getInstance(context).isQosActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "qos", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // SVR errors cleared
            case 398:
                // The cleared event carries the same ERROR code, group and gate as the two error
                // events above, so the QoS settings keep or drop all three together.
                configureEvent(event, "svr_error_cleared", EventRecord.Severity.ERROR.getCode(), EventRecord.FilterType.QOS, range, true);
                if (AgentPreferences.getInstance(context).isQosActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "qos", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // configuration loaded
            case 83:
                configureEvent(event, "config_loaded", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.NONE, range, false);
                if (AgentPreferences.getInstance(context).isNoneActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "none", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // platform software version
            case 377:
                // Platform software version uses the NONE switch and threshold, like checkpoint
                // and config_loaded.
                configureEvent(event, "plat_software_ver", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.NONE, range, false);
                if (AgentPreferences.getInstance(context).isNoneActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "none", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // location
            case 90:
                // Location is the only event in the LOCATION group: the location switch gates it
                // and the location severity threshold filters it.
                configureEvent(event, "location_info", EventRecord.Severity.INFO.getCode(), EventRecord.FilterType.LOCATION, range, false);
                if (AgentPreferences.getInstance(context).isLocationActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "location", event.isAssetised());
                    event = null; // drop the event
                }
                break;

            // *******************************************
            // any other event is recorded as a direct event
            default:
                // Any id without a case of its own lands here; for example id 999 becomes a
                // direct_event record. The DIRECT filter type sends it to the code-list check in
                // isFiltered rather than to a severity comparison.
                configureEvent(event, "direct_event", EventRecord.Severity.NOTICE.getCode(), EventRecord.FilterType.DIRECT, range,  false);
                // Because && short-circuits, the direct code list is parsed only when the session
                // switch is on. A malformed list has no effect while that switch is off.
                if (AgentPreferences.getInstance(context).isSessionActive() && !isFiltered(context, event))
                    logEvent(context, event, null, event.isAssetised());
                else {
                    logEvent(context, event, "direct", event.isAssetised());
                    event = null; // drop the event
                }
                break;
        }

        ///////////////////////////////////////////////////
        // return the record
        return event;
    }

    /**
     * Returns true when the record should be dropped. For every group except DIRECT it compares
     * the severity code stored in flags with that group's threshold and drops only strictly
     * greater codes. For example, with a threshold of 4, code 4 passes and code 5 is dropped. A
     * filter value that matches none of the branches leaves the result false.
     */
    private static boolean isFiltered(Context context, EventRecord event) {

        boolean eventErased = false;
        // This reads back the severity code that configureEvent stored in flags, so configureEvent
        // must have run on this record before this call.
        long alertSeverity = event.getFlags();

        if (EventRecord.FilterType.SESSION.getValue().equals(event.getFilter())) {
            eventErased = (alertSeverity > AgentPreferences.getInstance(context).getSessionSeverity());
        } else if (EventRecord.FilterType.DATA.getValue().equals(event.getFilter())) {
            eventErased = (alertSeverity > AgentPreferences.getInstance(context).getDataSeverity());
        } else if (EventRecord.FilterType.LOCATION.getValue().equals(event.getFilter())) {
            eventErased = (alertSeverity > AgentPreferences.getInstance(context).getLocationSeverity());
        } else if (EventRecord.FilterType.HEARTBEAT.getValue().equals(event.getFilter())) {
            eventErased = (alertSeverity > AgentPreferences.getInstance(context).getHeartbeatSeverity());
        } else if (EventRecord.FilterType.APP.getValue().equals(event.getFilter())) {
            eventErased = (alertSeverity > AgentPreferences.getInstance(context).getAppSeverity());
        } else if (EventRecord.FilterType.DIRECT.getValue().equals(event.getFilter())) {
            // direct events pass only when their id is in the configured list
            eventErased = true;

            // The list is one comma-separated string. split drops trailing empty entries and the
            // trim check below skips the remaining blanks, so "21, ,147," yields the codes 21 and
            // 147.
            String directEvents = AgentPreferences.getInstance(context).getDirectEventCodeList();
            String[] treeCodes = directEvents.split(",");

            for (String treeCode : treeCodes) {
                // Empty entries are skipped. Every other entry must parse as a long. Otherwise
                // Long.valueOf throws NumberFormatException, which propagates out of buildEvent,
                // and no record is returned.
                if (treeCode.trim().isEmpty()) {
                    continue;
                }
                // Spaces around an entry are allowed, because both the emptiness check and the
                // parse use the trimmed text.
                long code = Long.valueOf(treeCode.trim());

                // A match clears the flag, but the loop does not stop, so later entries are still
                // parsed and duplicate ids change nothing. For id 147 and the list "21,147", the
                // result is false and the record is kept.
                if (code == event.getEventId()) {
                    eventErased = false;
                }
            }
        } else if (EventRecord.FilterType.NETWORK.getValue().equals(event.getFilter())) {
            eventErased = (alertSeverity > AgentPreferences.getInstance(context).getNetworkSeverity());
        } else if (EventRecord.FilterType.NONE.getValue().equals(event.getFilter())) {
            eventErased = (alertSeverity > AgentPreferences.getInstance(context).getNoneSeverity());
        } else if (EventRecord.FilterType.QOS.getValue().equals(event.getFilter())) {
            eventErased = (alertSeverity > AgentPreferences.getInstance(context).getQosSeverity());
        }

        return eventErased;
    }

    // configure the event for qualifying
    private static void configureEvent(EventRecord event, String name, int severity, EventRecord.FilterType filterType, long[] range, boolean assetised) {
        // isFiltered depends on these fields: flags holds the severity code and filter holds the
        // group's string value. logEvent reads the name and the assetised flag.
        event.setName(name);
        event.setFlags(severity);
        event.setFilter(filterType.getValue());
        event.setAssetised(assetised);

        // Each rank slot takes the range entry at its index when present. A missing slot defaults
        // to -1 for rank0, rank1 and rank3 and to 4 for rank2, so range {7, 9} gives ranks 7, 9,
        // 4, -1.
        if (range != null) {
            if (range.length > 0) {
                event.setRank0(range[0]);
            }
            else {
                event.setRank0(-1);
            }

            if (range.length >= 2) {
                event.setRank1(range[1]);
            }
            else {
                event.setRank1(-1);
            }

            if (range.length >= 3) {
                event.setRank2(range[2]);
            }
            else {
                event.setRank2(4);
            }

            // a zero rank3 is treated as unset
            if (range.length >= 4 && 0 != range[3]) {
                event.setRank3(range[3]);
            }
            else {
                event.setRank3(-1);
            }
        }
        else {
            // A null range gives the same defaults as an empty array: -1, -1, 4, -1.
            event.setRank0(-1);
            event.setRank1(-1);
            event.setRank2(4);
            event.setRank3(-1);
        }
    }

    // log the event
    private static void logEvent(Context context, EventRecord event, String skipGroup, boolean assetised) {

        // The suffix and the optional skip label form one message. A kept video_started with id
        // 127 logs "video_started [id:127] (a)", and a dropped one logs "video_started [id:127]
        // (skip: session) (a)".
        String assetisedStr = "";
        if (assetised)
            assetisedStr = " (a)";

        String message = "";
        if (skipGroup != null) {
            message = event.getName() + " [id:" + event.getEventId() + "] (skip: " + skipGroup + ")" + assetisedStr;
        }
        else {
            message = event.getName() + " [id:" + event.getEventId() + "]" + assetisedStr;
        }

        // The eight values are read from the record after configuration, so defaults filled in by
        // buildEvent and configureEvent appear here; for example, r2=4 when no range was passed.
        EventLogger.event(context, message, new String[] {
                "d0=" + event.getMetric0(),
                "d1=" + event.getMetric1(),
                "d2=" + event.getMetric2(),
                "d3=" + event.getMetric3(),
                "r0=" + event.getRank0(),
                "r1=" + event.getRank1(),
                "r2=" + event.getRank2(),
                "r3=" + event.getRank3()
        });
    }
}
