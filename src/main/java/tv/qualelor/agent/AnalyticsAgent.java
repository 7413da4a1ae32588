/*
 * Keeps one process-wide agent that holds the current playback and session state and turns device
 * and playback measurements into numbered events. init stores the application context, wraps the
 * default crash handler and prepares storage. login copies its parameters into AgentPreferences
 * and hands them to the LoginManager, and logout cancels the periodic work and resets the state.
 * The report methods read values from DeviceInfo and other helpers and pack them into long arrays.
 * They pass these, with the content description from buildEventParams, to EventFactory, and each
 * built event goes through sendEvent into local storage. init should run first, since the other
 * methods pass on the context it stores.
 */
package tv.qualelor.agent;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public final class AnalyticsAgent implements PlayerConstants {

    /**
     * The JVM initializes INSTANCE only when getInstance first touches this holder, and class
     * initialization is serialized, so exactly one agent is created lazily without explicit
     * locking.
     */
    private static final class InstanceHolder {
        private static final AnalyticsAgent INSTANCE =
                new AnalyticsAgent();
    }

    private static final String logTag = AnalyticsAgent.class.getSimpleName();

    /**
     * Set by init and handed to preferences, storage, logging and the device helpers; it stays
     * null until init runs with a non-null context.
     */
    private Context appContext;
    /**
     * The handler that was installed before the first init; it is captured only while this field
     * is null, so a second init still chains to that earlier handler and not to the wrapper
     * installed by the first.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    private ContentType contentType = ContentType.UNKNOWN;
    private RecordingReason playerState = RecordingReason.UNKNOWN;

    private MediaType mediaType = MediaType.AUDIO;
    private long contentId = -2;
    private String contentName = "UNKNOWN";
    private ReferenceType streamType = ReferenceType.UNKNOWN;
    private String provider = "UNKNOWN";
    private SourceType deviceType = SourceType.UNKNOWN;

    private long startTime;
    private long lastPosition = 0;
    private long lastBufferPosition = 0;
    private long lastPlayTime = -1;
    private long totalBufferingTime = 0;
    private long totalPlayTime = 0;
    private float playbackRate = 1.0f;
    private long bytesReceived = 0;
    private long bytesSent = 0;
    private long rebufferTime = 0;
    private long startupTime = 0;
    private long seekTime = 0;
    private long pauseTime = 0;
    private long lastEventTime = 0;
    private long lastHeartbeatTime = 0;

    private boolean playing = false;
    private boolean paused = false;
    private boolean buffering = false;
    private boolean enabled = true;
    private boolean reporting = true;
    private boolean seeking = false;

    private boolean live = false;
    private long operatorCode = 0;
    private long requestTime = 0;
    private long responseTime = 0;
    private int errorCode = 0;
    private long sequenceNumber = 0;

    private int sampleCount = 0;

    /**
     * Interval counters for bitrate and frame rate; reportHeartbeat reads their intervals and
     * resets them whenever it finds any of a group nonzero, so each heartbeat reports only what
     * accumulated since the previous one.
     */
    private IntervalCounter indicatedAudioBitrate = new IntervalCounter();
    private IntervalCounter observedAudioBitrate = new IntervalCounter();
    private IntervalCounter indicatedVideoBitrate = new IntervalCounter();
    private IntervalCounter observedVideoBitrate = new IntervalCounter();
    private IntervalCounter indicatedFrameRate = new IntervalCounter();
    private IntervalCounter observedFrameRate = new IntervalCounter();

    String sessionId;
    private Map<String, String> eventProperties = new HashMap<String, String>();
    private Map<String, String> userProperties = new HashMap<String, String>();
    private Map<Long, Boolean> sentEvents = new HashMap<Long, Boolean>();

    /**
     * Counter snapshot from the previous reportNetworkStats call; null until the first call, which
     * only stores a baseline.
     */
    private NetStat lastNetStat;
    private EventRecord currentEvent;
    private boolean started;
    private boolean active;

    private Timer timer;

    private boolean locationEnabled;
    private Timer loadAverageTimer;
    private boolean stopRequested;
    private boolean uploading;

    private Timer memoryTimer;
    private boolean networkReady;
    private Timer networkTimer;

    private long lastSentTime;
    private int retryCount;

    private MediaType lastMediaType;
    private ErrorCode lastQuality;
    private int droppedFrames;
    private int stallCount;
    private int errorCount;
    private int seekCount;
    private int skipCount;
    private int pvrCount;
    private long sessionStartTime;
    private String deviceId;
    private boolean pendingReport;
    private long pendingStartTime;
    /**
     * Goes into the fourth value of buildEventParams for NETWORK_PVR, ON_DEMAND and a null content
     * type; logout puts back -1.
     */
    private long pendingId = -1;

    private long intervalMs = 1000;

    /**
     * Owns the login state; it gets a back reference to this agent, and MonitoringTasks asks it
     * whether a user is logged in before starting the event service.
     */
    private LoginManager sender;

    /**
     * Private so that getInstance is the only way to obtain the agent.
     */
    private AnalyticsAgent() {
        sender = new LoginManager(this);
    }

    public static AnalyticsAgent getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public final LoginManager getSender() {
        return sender;
    }

    public final void init(Context context) {
        // A null context leaves every field and the crash handler as they were.
        if (context == null) {
            return;
        }

        appContext = context;
        sender.setContext(context);

        if (defaultExceptionHandler == null) {
            defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        // The wrapper records in AgentPreferences that the run ended with a crash and then passes
        // the thread and exception on to the earlier handler, so the usual crash handling still
        // follows.
        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public final void uncaughtException(Thread thread, Throwable ex) {
                        AgentPreferences.getInstance(context).setFinishedWithCrash(true);
                        defaultExceptionHandler.uncaughtException(thread, ex);
                    }
                }
        );

        // Resets the sending-in-progress flag at start-up, so a value left true by an earlier run
        // does not carry over.
        AgentPreferences.getInstance(context).setSendingInProgress(false);

        // Prepares the storage that MonitoringTasks.storeEvent later takes through
        // MonitorStorage.getInstance.
        MonitorStorage.init(context);

        MonitoringTasks.init();

        // Default device id. login replaces it with DEVICE_ID when given, and logout sets it to
        // null.
        deviceId = DeviceInfo.getAndroidId(appContext);

        EventLogger.apiCall(context, EventLogger.callerMethodName());
    }

    public final void sendEvent(EventRecord event) {
        // A null event, or one whose name is null or empty, is dropped without storing; otherwise
        // MonitoringTasks.storeEvent writes it using the context saved by init.
        if (event == null || TextUtils.isEmpty(event.getName())) {
            return;
        }

        MonitoringTasks.storeEvent(appContext, event);
        new StringBuilder("[content_id] send event with R0=").
                append(event.getRank0()).
                append(", R1=").
                append(event.getRank1()).
                append(", R2(mediaType)=").
                append(event.getRank2());
    }

    public final int login(Map<ParameterKey, Object> parameters) {
        // Each parameter is formatted as KEY:value for the API call log, so SUBSCRIBER_ID mapped
        // to 42 becomes SUBSCRIBER_ID:42; an empty map gives an empty array, and a null map throws
        // at isEmpty.
        String params[];
        if (!parameters.isEmpty()) {
            params = new String[parameters.size()];
            int i = 0;
            for (Map.Entry<ParameterKey, Object> entry : parameters.entrySet()) {
                params[i] = String.format("%s:%s", entry.getKey().name(), String.valueOf(entry.getValue()));
                i++;
            }
        } else {
            params = new String[0];
        }
        EventLogger.apiCall(appContext, EventLogger.callerMethodName(), params);

        // An absent key leaves its local null, and the LoginManager receives null for it; present
        // values go through String.valueOf, so a null value becomes the text null.
        String subscriberId = null;
        String playerType = null;
        String playerVersion = null;
        String applicationVersion = null;
        String applicationId = null;
        String androidId = null;
        String userType = null;
        String userId = null;
        Boolean encodeUserId = false;

        // Earlier sent-event bookkeeping and the stored encoded user id are cleared before the new
        // values are read.
        sentEvents.clear();
        AgentPreferences.getInstance(appContext).setUserIdEncoded("");

        if (parameters.containsKey(ParameterKey.SUBSCRIBER_ID)) {
            subscriberId = String.valueOf(parameters.get(ParameterKey.SUBSCRIBER_ID));
        }

        if (parameters.containsKey(ParameterKey.PLAYER_TYPE)) {
            playerType = String.valueOf(parameters.get(ParameterKey.PLAYER_TYPE));
        }

        if (parameters.containsKey(ParameterKey.PLAYER_VERSION)) {
            playerVersion = String.valueOf(parameters.get(ParameterKey.PLAYER_VERSION));
        }

        if (parameters.containsKey(ParameterKey.APP_VERSION)) {
            applicationVersion = String.valueOf(parameters.get(ParameterKey.APP_VERSION));
        }

        // A value that does not parse as a long is logged and ignored, so operatorCode keeps its
        // previous value, which is 0 on first use and after logout.
        if (parameters.containsKey(ParameterKey.GD_OPERATOR_CODE)) {
            try {
                operatorCode = Long.parseLong(String.valueOf(parameters.get(ParameterKey.GD_OPERATOR_CODE)));
            } catch (NumberFormatException nfe) {
                Log.e(logTag, "Provided GD_OPERATOR_CODE has wrong format", nfe);
            }
        }

        // Server addresses are saved only when the value is non-empty, so an empty value keeps the
        // server saved by an earlier login.
        if (parameters.containsKey(ParameterKey.MIRIMON_SERVER) && !TextUtils.isEmpty(String.valueOf(parameters.get(ParameterKey.MIRIMON_SERVER)))) {
            AgentPreferences.getInstance(appContext).setMonitorServer(String.valueOf(parameters.get(ParameterKey.MIRIMON_SERVER)));
        }

        if (parameters.containsKey(ParameterKey.MDS_SERVER) && !TextUtils.isEmpty(String.valueOf(parameters.get(ParameterKey.MDS_SERVER)))) {
            AgentPreferences.getInstance(appContext).setMdsServer(String.valueOf(parameters.get(ParameterKey.MDS_SERVER)));
        }

        if (parameters.containsKey(ParameterKey.APP_ID)) {
            applicationId = String.valueOf(parameters.get(ParameterKey.APP_ID));
            AgentPreferences.getInstance(appContext).setAppId(applicationId);
        }

        if (parameters.containsKey(ParameterKey.USER_TYPE)) {
            userType = String.valueOf(parameters.get(ParameterKey.USER_TYPE));
        }

        // A given DEVICE_ID replaces deviceId and is also sent to the LoginManager as androidId;
        // without it deviceId falls back to the platform id from DeviceInfo while androidId stays
        // null.
        if (parameters.containsKey(ParameterKey.DEVICE_ID)) {
            androidId = String.valueOf(parameters.get(ParameterKey.DEVICE_ID));
            deviceId = androidId;
        } else {
            deviceId = DeviceInfo.getAndroidId(appContext);
        }

        // Boolean.parseBoolean treats anything but a case-insensitive true as false, and the flag
        // is saved even when the key is absent, overwriting an earlier true with false.
        if (parameters.containsKey(ParameterKey.ENCODE_USER_ID)) {
            encodeUserId = Boolean.parseBoolean(String.valueOf(parameters.get(ParameterKey.ENCODE_USER_ID)));
        }
        AgentPreferences.getInstance(appContext).setEncodeUserId(encodeUserId);

        // USER_ID is saved only when given; otherwise the user id stored by an earlier login stays
        // in preferences, while the LoginManager receives null.
        if (parameters.containsKey(ParameterKey.USER_ID)) {
            userId = String.valueOf(parameters.get(ParameterKey.USER_ID));
            AgentPreferences.getInstance(appContext).setUserId(userId);
        }

        new StringBuilder("event login(").
                append(parameters).
                append(")");
        EventLogger.info(appContext, "Attempting login...");

        // IntOption.FIRST is returned once this call returns, whatever the LoginManager does with
        // the login.
        sender.login(subscriberId, playerType, playerVersion, applicationVersion, userId, applicationId, userType, androidId, operatorCode, encodeUserId);
        return IntOption.FIRST;
    }

    public final int logout() {
        EventLogger.apiCall(appContext, EventLogger.callerMethodName());
        // The two start calls cancel the MonitoringService alarm and the location updates, so no
        // periodic reports run after logout.
        AgentPreferences.getInstance(appContext).setUserIdEncoded("");
        MonitoringTasks.startMonitoringService(appContext);
        MonitoringTasks.startLocationService(appContext);
        sender.logout();

        // Every field goes back to its declaration value so the next login starts clean. deviceId
        // stays null until login or init sets it again. appContext, sender and the crash handler
        // are kept.
        startTime = 0;
        contentType = ContentType.UNKNOWN;
        playerState = RecordingReason.UNKNOWN;
        mediaType = MediaType.AUDIO;
        contentId = -2;
        contentName = "UNKNOWN";
        streamType = ReferenceType.UNKNOWN;
        provider = "UNKNOWN";
        deviceType = SourceType.UNKNOWN;
        lastPosition = 0;
        lastBufferPosition = 0;
        lastPlayTime = -1;
        playbackRate = 1.0f;
        bytesReceived = 0;
        bytesSent = 0;
        rebufferTime = 0;
        startupTime = 0;
        seekTime = 0;
        pauseTime = 0;
        lastEventTime = 0;
        lastHeartbeatTime = 0;

        playing = false;
        paused = false;
        buffering = false;
        enabled = true;
        reporting = true;
        seeking = false;
        live = false;
        operatorCode = 0;
        requestTime = 0;
        responseTime = 0;
        errorCode = 0;
        sequenceNumber = 0;

        sampleCount = 0;

        // The counters are replaced with new instances, so any sample taken before logout is gone.
        indicatedAudioBitrate = new IntervalCounter();
        observedAudioBitrate = new IntervalCounter();
        indicatedVideoBitrate = new IntervalCounter();
        observedVideoBitrate = new IntervalCounter();
        indicatedFrameRate = new IntervalCounter();
        observedFrameRate = new IntervalCounter();

        sessionId = null;
        eventProperties.clear();
        userProperties.clear();
        sentEvents.clear();

        lastNetStat = null;
        currentEvent = null;
        started = false;
        active = false;

        timer = null;

        locationEnabled = false;
        loadAverageTimer = null;
        stopRequested = false;
        uploading = false;

        memoryTimer = null;
        networkReady = false;
        networkTimer = null;

        lastSentTime = 0;
        retryCount = 0;

        lastMediaType = null;
        lastQuality = null;
        droppedFrames = 0;
        stallCount = 0;
        errorCount = 0;
        seekCount = 0;
        skipCount = 0;
        pvrCount = 0;
        sessionStartTime = 0;
        deviceId = null;
        pendingReport = false;
        pendingStartTime = 0;
        pendingId = -1;

        return IntOption.FIRST;
    }

    /**
     * Sends the pending startup delay event for the current content type and clears the pending state.
     */

    final void flushPendingReport() {
        // Nothing is sent while the agent is inactive or has no content type, but the pending
        // state is cleared in every case.
        if (active && contentType != null) {
            // The delay is the larger of requestTime and responseTime, each measured from
            // pendingStartTime; with pendingStartTime 1000, requestTime 1200 and responseTime 1500
            // it is max(200, 500) = 500.
            long requestResponseDiff = Math.max(requestTime - pendingStartTime, responseTime - pendingStartTime);
            // PVR and NETWORK_PVR use event 308, ON_DEMAND uses 295, and both channel types and
            // any other type use 293.
            switch (contentType) {
                case PVR:
                case NETWORK_PVR:
                    sendEvent(EventFactory.buildEvent(appContext, 308, new long[]{ requestResponseDiff }, buildEventParams()));
                    break;
                case ON_DEMAND:
                    sendEvent(EventFactory.buildEvent(appContext, 295, new long[]{ requestResponseDiff }, buildEventParams()));
                    break;
                case LINEAR_CHANNEL:
                case BROADCAST_CHANNEL:
                    sendEvent(EventFactory.buildEvent(appContext, 293, new long[]{ requestResponseDiff }, buildEventParams()));
                    break;
                default:
                    sendEvent(EventFactory.buildEvent(appContext, 293, new long[]{ requestResponseDiff }, buildEventParams()));
                    break;
            }
        }
        pendingReport = false;
        pendingStartTime = 0;
    }

    public final String getDeviceId() {
        // Logs the call and returns the id set by init or login.
        EventLogger.apiCall(appContext, EventLogger.callerMethodName());
        return deviceId;
    }

    /**
     * Reporting known properties
     */

    public final void reportVersion(final Context context) {
        // Periodic monitoring starts only when the monitor server is active in preferences, and
        // location scheduling only when location is active as well; the version event is sent in
        // either case.
        if (AgentPreferences.getInstance(context).isMonitorServerActive()) {
            MonitoringTasks.startMonitoring(context);

            if (AgentPreferences.getInstance(context).isLocationActive()) {
                MonitoringTasks.scheduleLocation(context);
            }
        }
        String osVersion = DeviceInfo.getOsRelease();
        // The release string is split on dots and its first three parts parsed, and a missing or
        // non-numeric part stays 0; 4.4.2 gives 4, 4, 2, 11 gives 11, 0, 0, and 10.0.1-beta gives
        // 10, 0, 0.
        String[] osVersionRevisions = osVersion.split("\\.");

        long osv1 = 0;
        long osv2 = 0;
        long osv3 = 0;
        long osvCode = 0;

        if (osVersionRevisions.length > 0) {
            try {
                osv1 = Long.parseLong(osVersionRevisions[0]);
            } catch (NumberFormatException nfe) {
                // stays 0
            }
        }

        if (osVersionRevisions.length > 1) {
            try {
                osv2 = Long.parseLong(osVersionRevisions[1]);
            } catch (NumberFormatException nfe) {
                // stays 0
            }
        }

        if (osVersionRevisions.length > 2) {
            try {
                osv3 = Long.parseLong(osVersionRevisions[2]);
            } catch (NumberFormatException nfe) {
                // stays 0
            }
        }

        // The whole release string is also encoded by DeviceInfo into the fourth value, which does
        // not depend on the split above.
        osvCode = DeviceInfo.encodeApplicationVersion(DeviceInfo.getOsRelease());

        sendEvent(EventFactory.buildEvent(context, 377, new long[]{osv1, osv2, osv3, osvCode}, buildEventParams()));
    }

    /**
     * Monitoring tasks
     */

    final void reportHeartbeat(final Context context) {
        // Returns at once unless playing is set, so none of the heartbeat events below are sent
        // while idle.
        if (!playing) {
            return;
        }

        EventLogger.info(context, "start heartbeat");
        long uptime = DeviceInfo.getUptimeMillis() / 1000;

        String ipAddressString = "0.0.0.0";

        if (AgentPreferences.getInstance(context).isIpAddressActive()) {
            ipAddressString = DeviceInfo.getIpAddress();
        }

        long ipAddress = DeviceInfo.ipToLong(ipAddressString);
        long netmask = DeviceInfo.ipToLong(DeviceInfo.getNetmask(context));
        long netmaskBits = DeviceInfo.countSetBits(netmask);

        sendEvent(EventFactory.buildEvent(context, 82, new long[]{uptime, ipAddress, netmask, netmaskBits}, buildEventParams()));

        // The view event is sent only for a positive pvrCount; its code depends on the content
        // type: 402 for PVR, 256 for NETWORK_PVR and ON_DEMAND, and 165 for every other type.
        if (pvrCount > 0 && contentType != null) {
            switch (contentType) {
                case PVR:
                    // record pvr view
                    sendEvent(EventFactory.buildEvent(context, 402, new long[]{pvrCount, 1}, buildEventParams()));
                    break;
                case NETWORK_PVR:
                    // record pvr view
                    sendEvent(EventFactory.buildEvent(context, 256, new long[]{pvrCount, 1}, buildEventParams()));
                    break;
                case ON_DEMAND:
                    // record vod view
                    sendEvent(EventFactory.buildEvent(context, 256, new long[]{pvrCount, 1}, buildEventParams()));
                    break;
                case LINEAR_CHANNEL:
                    // record channel view
                    sendEvent(EventFactory.buildEvent(context, 165, new long[]{pvrCount, 1}, buildEventParams()));
                    break;
                case BROADCAST_CHANNEL:
                    // record channel view
                    sendEvent(EventFactory.buildEvent(context, 165, new long[]{pvrCount, 1}, buildEventParams()));
                    break;
                case IDLE:
                default:
                    // record channel view
                    sendEvent(EventFactory.buildEvent(context, 165, new long[]{pvrCount, 1}, buildEventParams()));
                    break;
            }
        }

        // Skipped when IntervalCounter.areAllCountersZero is true for all four bitrate counters;
        // otherwise the intervals are read before the reset so the event carries what accumulated
        // since the previous heartbeat.
        if (!IntervalCounter.areAllCountersZero(indicatedAudioBitrate, observedAudioBitrate, indicatedVideoBitrate, observedVideoBitrate)) {
            long ainf = indicatedAudioBitrate.getIntervalMillis();
            long aobs = observedAudioBitrate.getIntervalMillis();
            long vinf = indicatedVideoBitrate.getIntervalMillis();
            long vobs = observedVideoBitrate.getIntervalMillis();

            indicatedAudioBitrate.reset();
            observedAudioBitrate.reset();
            indicatedVideoBitrate.reset();
            observedVideoBitrate.reset();

            sendEvent(EventFactory.buildEvent(context, 326, new long[]{ainf, aobs, vinf, vobs}, buildEventParams()));
        }

        if (!IntervalCounter.areAllCountersZero(indicatedFrameRate, observedFrameRate)) {
            long ims = indicatedFrameRate.getIntervalMillis();
            long oms = observedFrameRate.getIntervalMillis();

            indicatedFrameRate.reset();
            observedFrameRate.reset();

            // The frame-rate event puts the observed value first and the indicated value second,
            // the reverse of the order in the bitrate event.
            sendEvent(EventFactory.buildEvent(context, 327, new long[]{oms, ims}, buildEventParams()));
        }

        int currentVolume = VolumeHelper.getMusicVolume(appContext);

        int headsetConnected = HeadsetState.isHeadsetPlugged(appContext) ? 1 : 0;

        int batteryLevel = BatteryHelper.getBatteryPercent(appContext);

        // The volume is scaled with integer division by 15, so a level of 7 gives 700 / 15 = 46
        // and a level of 15 gives 100.
        sendEvent(EventFactory.buildEvent(appContext,419, new long[] { currentVolume * 100 / 15, headsetConnected, batteryLevel }, buildEventParams()));

        // With no connection type nothing more is sent. On Wi-Fi event 418 carries the absolute
        // RSSI at once; otherwise a SignalStrengthListener sends event 418 when the first signal
        // reading arrives.
        Integer connectionType = DeviceInfo.getConnectionType(context);
        if (connectionType != null) {
            int connectionApplicationId = ConnectionType.fromSystemId(connectionType);

            if (DeviceInfo.isWifiConnected(context)) {
                sendEvent(EventFactory.buildEvent(context, 418, new long[]{connectionApplicationId, Math.abs(DeviceInfo.getWifiRssi(context)), SignalType.WIFI.getAppId()}, buildEventParams()));
            } else {
                DeviceInfo.startSignalListening(context, new SignalStrengthListener(this, context, connectionApplicationId));
            }
        }
    }

    /**
     * Maps a ConnectivityManager network type to the number sent in events; fromSystemId returns
     * OTHER's 1005 for any type not listed.
     */
    private enum ConnectionType {
        WIFI        (ConnectivityManager.TYPE_WIFI,      1000),
        WIMAX       (ConnectivityManager.TYPE_WIMAX,     1001),
        BLUETOOTH   (ConnectivityManager.TYPE_BLUETOOTH, 1002),
        ETHERNET    (ConnectivityManager.TYPE_ETHERNET,  1003),
        MOBILE      (ConnectivityManager.TYPE_MOBILE,    1004),
        OTHER       (-1,                                 1005);

        private final int systemId;
        private final int appId;

        ConnectionType(int systemId, int appId) {
            this.systemId = systemId;
            this.appId    = appId;
        }

        public static int fromSystemId(int systemId) {
            ConnectionType connectionType = OTHER;
            for (ConnectionType t : ConnectionType.values()) {
                if (t.systemId == systemId) {
                    connectionType = t;
                    break;
                }
            }
            return connectionType.appId;
        }
    }

    /**
     * Maps TelephonyManager network subtypes to the numbers sent in events. WIFI and WWAN use the
     * one-argument constructor, so their systemId keeps the default Integer.MAX_VALUE. UNKNOWN has
     * systemId 0 and comes first, so subtype 0 and any unlisted subtype both give -1.
     */
    enum SignalType {
        UNKNOWN             (0, -1),
        WIFI                (0),
        WWAN                (1),
        CDMA                (TelephonyManager.NETWORK_TYPE_CDMA, 2),
        EDGE                (TelephonyManager.NETWORK_TYPE_EDGE, 3),
        GPRS                (TelephonyManager.NETWORK_TYPE_GPRS, 4),
        LTE                 (TelephonyManager.NETWORK_TYPE_LTE, 5),
        HSDPA               (TelephonyManager.NETWORK_TYPE_HSDPA, 6),
        HSUPA               (TelephonyManager.NETWORK_TYPE_HSUPA, 7),
        HRPD                (TelephonyManager.NETWORK_TYPE_EHRPD, 8),
        UMTS                (TelephonyManager.NETWORK_TYPE_UMTS, 9),
        EVD_0               (TelephonyManager.NETWORK_TYPE_EVDO_0, 10),
        EVD_A               (TelephonyManager.NETWORK_TYPE_EVDO_A, 11),
        EVD_B               (TelephonyManager.NETWORK_TYPE_EVDO_B, 12),
        RTT                 (TelephonyManager.NETWORK_TYPE_1xRTT, 13),
        HSPA                (TelephonyManager.NETWORK_TYPE_HSPA, 14),
        HSPAP               (TelephonyManager.NETWORK_TYPE_HSPAP, 15),
        IDEN                (TelephonyManager.NETWORK_TYPE_IDEN, 16);

        private int systemId = Integer.MAX_VALUE;
        private final int appId;

        SignalType(int appId) {
            this.appId = appId;
        }

        /**
         * Delegates to the one-argument constructor and then overwrites the default systemId,
         * which is why that field cannot be final.
         */
        SignalType(int systemId, int appId) {
            this(appId);
            this.systemId = systemId;
        }

        public final int getAppId() {
            return this.appId;
        }

        public static int fromSystemId(int systemId) {
            SignalType signalType = UNKNOWN;
            for (SignalType t : SignalType.values()) {
                if (t.systemId == systemId) {
                    signalType = t;
                    break;
                }
            }
            return signalType.appId;
        }
    }

    final void reportCpuLoad(final Context context) {
        double loadAverage[] = DeviceInfo.getLoadAverages();
        // The load averages are scaled by 100 and truncated, so 1.57 becomes 157; the idle time is
        // multiplied by 100 as well, and the log line divides it back.
        long loadAverageEvent[] = new long[]{
                (long)(loadAverage[0] * 100),
                (long)(loadAverage[1] * 100),
                (long)(loadAverage[2] * 100),
                DeviceInfo.getCpuIdleTime() * 100
        };
        EventLogger.info(context, "Cpu load", new String[]{"load_avg(1m)=" + loadAverage[0], "load_avg(5m)=" + loadAverage[1], "load_avg(10m)=" + loadAverage[2], "idle=" + (loadAverageEvent[3] / 100)});
        sendEvent(EventFactory.buildEvent(context, 80, loadAverageEvent, buildEventParams()));
    }

    final void reportMemoryUsage(final Context context) {
        long usedMemory = DeviceInfo.getUsedMemoryKb(context);
        long freeMemory = DeviceInfo.getAvailableMemoryKb(context);

        EventLogger.info(context, "Memory usage", new String[]{"used=" + usedMemory, "free=" + freeMemory});
        sendEvent(EventFactory.buildEvent(context, 116, new long[]{usedMemory, freeMemory}, buildEventParams()));
    }

    final void reportNetworkStats(final Context context) {
        // The first call only stores a baseline and sends nothing; each later call sends the
        // change since the previous call and then makes the current counters the new baseline.
        if (lastNetStat != null) {
            NetStat currentNetStat = DeviceInfo.getNetStats();

            // Each value adds the total delta and the mobile delta; total tx packets going from
            // 1000 to 1500 and mobile tx from 200 to 300 give 500 + 100 = 600. The discard values
            // are always sent as 0.
            long pktTx = (currentNetStat.totalTxPackets - lastNetStat.totalTxPackets) + (currentNetStat.mobileTxPackets - lastNetStat.mobileTxPackets);
            long octTx = (currentNetStat.totalTxBytes - lastNetStat.totalTxBytes) + (currentNetStat.mobileTxBytes - lastNetStat.mobileTxBytes);
            long multiSourceDiscardsTx = 0;

            sendEvent(EventFactory.buildEvent(context, 194, new long[]{pktTx, octTx, multiSourceDiscardsTx}, buildEventParams()));


            long pktRx = (currentNetStat.totalRxPackets - lastNetStat.totalRxPackets) + (currentNetStat.mobileRxPackets - lastNetStat.mobileRxPackets);
            long octRx = (currentNetStat.totalRxBytes - lastNetStat.totalRxBytes) + (currentNetStat.mobileRxBytes - lastNetStat.mobileRxBytes);
            long multiSourceDiscardsRx = 0;
            long droppedRx = (currentNetStat.totalRxErrors - lastNetStat.totalRxErrors) + (currentNetStat.mobileRxErrors - lastNetStat.mobileRxErrors);

            sendEvent(EventFactory.buildEvent(context, 190, new long[]{pktRx, octRx, multiSourceDiscardsRx, droppedRx}, buildEventParams()));

            EventLogger.info(context, "Network statistics", new String[]{"packets(tx)=" + pktTx, "bytes(tx)=" + octTx, "packets(rx)=" + pktRx, "bytes(rx)=" + octRx});

            lastNetStat = currentNetStat;
        } else {
            lastNetStat = DeviceInfo.getNetStats();
        }
    }

    final void reportLocation(final Context context) {
        Location location = DeviceInfo.getBestLocation(context);

        // A location with latitude or longitude exactly 0 counts as unavailable and is only
        // logged.
        if (location != null && Double.compare(0, location.getLatitude()) != 0 && Double.compare(0, location.getLongitude()) != 0) {
            // Coordinates become fixed point with seven decimals, speed and bearing with one. A
            // negative coordinate is shifted by 3600000000, which is 360 degrees at that scale, so
            // -12.5 becomes -125000000 + 3600000000 = 3475000000.
            long lat = (long)(location.getLatitude() * 10000000);
            long lng = (long)(location.getLongitude() * 10000000);
            long speed = (long)(location.getSpeed() * 10);
            long bearing = (long)(location.getBearing() * 10);

            if (lat < 0) lat += 3600000000L;
            if (lng < 0) lng += 3600000000L;

            EventLogger.info(context, "Location", new String[]{"lat=" + location.getLatitude(), "lon=" + location.getLongitude(), "speed=" + location.getSpeed(), "bearing=" + location.getBearing()});
            sendEvent(EventFactory.buildEvent(context, 90, new long[] { lat, lng, speed, bearing }, buildEventParams()));
        } else {
            EventLogger.info(context, "Location", new String[]{"unavailable"});
        }
    }

    final long[] buildEventParams() {
        long[] result;
        // Returns four values, with the content type's value third. contentId goes first for PVR,
        // NETWORK_PVR and LINEAR_CHANNEL, second for ON_DEMAND, into both for BROADCAST_CHANNEL,
        // and into neither for IDLE. pendingId goes fourth only for NETWORK_PVR and ON_DEMAND. An
        // inactive agent reports IDLE with -1 elsewhere, and a null content type sends contentId
        // twice, IDLE and pendingId.
        if (!active) {
            result = new long[] { -1, -1, ContentType.IDLE.getValue(), -1 };
        } else {
            if (contentType != null) {
                switch (contentType) {
                    case PVR:
                        result = new long[] { contentId, -1, contentType.getValue(), -1 };
                        break;
                    case NETWORK_PVR:
                        result = new long[] { contentId, -1, contentType.getValue(),  pendingId };
                        break;
                    case ON_DEMAND:
                        result = new long[] { -1, contentId, contentType.getValue(), pendingId };
                        break;
                    case LINEAR_CHANNEL:
                        result = new long[] { contentId, -1, contentType.getValue(), -1 };
                        break;
                    case BROADCAST_CHANNEL:
                        result = new long[] { contentId, contentId, contentType.getValue(), -1 };
                        break;
                    case IDLE:
                        result = new long[] { -1, -1, contentType.getValue(), -1 };
                        break;
                    default:
                        result = new long[] { -1, -1, ContentType.IDLE.getValue(), -1 };
                        break;
                }
            } else {
                result = new long[] { contentId, contentId, ContentType.IDLE.getValue(), pendingId };
            }
        }

        return result;
    }

    /**
     * Returns the live map, not a copy, so caller changes affect the agent. login and logout
     * clear it.
     */
    final Map<Long, Boolean> getSentEvents() {
        return sentEvents;
    }
}
