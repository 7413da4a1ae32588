/*
 * Keeps the agent's settings in one private SharedPreferences file that the whole process reaches
 * through a single lazily created instance. Getters return the stored value or a built-in default.
 * Setters and saveConfiguration write through an Editor and apply(), so new values are visible to
 * reads at once while the disk write happens later. saveConfiguration merges a server
 * configuration, and keys the response leaves out keep their earlier values. setMonitorServer
 * stores a host and then starts a background task that overwrites it with the host's IPv4 address
 * in dotted form.
 */
package tv.qualelor.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;


/***
 * Shared application preferences storage with default values that will be
 * updated from a ServerParser.ConfigResponse object
 */
class AgentPreferences {
    /**
     * Volatile, so a thread that sees a non-null reference also sees the fully constructed object
     * under double-checked locking.
     */
    private static volatile AgentPreferences instance;
    private SharedPreferences prefs;

    /**
     * The file name is the package name plus a fixed suffix, so a package "com.example.app" uses
     * "com.example.app.qualelor.agent", and MODE_PRIVATE keeps it to this app.
     */
    private AgentPreferences(Context applicationContext) {
        String appId = applicationContext.getPackageName() + ".qualelor.agent";
        prefs = applicationContext.getSharedPreferences(appId, Context.MODE_PRIVATE);
    }

    /**
     * The context matters only on the call that creates the instance; later calls return the
     * existing object and ignore their argument.
     */
    static AgentPreferences getInstance(Context applicationContext) {
        // Reading the volatile field into a local once means the common already-created path costs
        // a single volatile read and takes no lock.
        AgentPreferences localInstance = instance;

        if (localInstance == null) {
            synchronized (AgentPreferences.class) {
                // Re-checked under the lock because another thread may have created the instance
                // between the first check and entering the block.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new AgentPreferences(applicationContext);
                }
            }
        }
        return localInstance;
    }

    /***
     * @return true if an event sending is in progress
     */
    final boolean isSendingInProgress() {
        // A persisted flag, so it survives a process restart until something clears it with
        // setSendingInProgress(false).
        return prefs.getBoolean("sending_in_progress", false);
    }

    final void setSendingInProgress(boolean sendingInProgress) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("sending_in_progress", sendingInProgress);
        editor.apply();
    }

    /**
     * The timing defaults here and below apply only until saveConfiguration stores a value under
     * the same key.
     */
    final long getDelayCommunication() {
        return prefs.getLong("delay_communication", 60000);
    }

    final long getHoldoff() {
        return prefs.getLong("holdoff", 5000);
    }

    final long getHoldoffLimit() {
        return prefs.getLong("holdoff_limit", 600000);
    }

    final long getDelayPlaybackSettle() {
        return prefs.getLong("delay_playback_settle", 2000);
    }

    final String getMonitorServer() {
        return prefs.getString("monitor_server", "monitor.example");
    }

    /***
     * Stores the monitor server and replaces it with its resolved IPv4 address in the background
     */
    final void setMonitorServer(String monitorServerIp) {
        SharedPreferences.Editor editor = prefs.edit();
        // The raw host is stored first so getMonitorServer returns it at once, before the
        // background lookup finishes.
        editor.putString("monitor_server", monitorServerIp);
        editor.apply();
        // A new task is started per call; each one writes its own result back when it completes.
        new MonitorServerResolver().execute(monitorServerIp);
    }

    final boolean isMonitorServerActive() {
        return prefs.getBoolean("monitor_server_active", true);
    }

    final String getUserId() {
        // The encode flag chooses which key is read: with encoding on, the encoded id is returned
        // and the plain "user_id" key is not consulted.
        return isEncodeUserId() ? prefs.getString("user_id_encoded", "") : prefs.getString("user_id", "");
    }

    final void setUserId(String userId) {
        SharedPreferences.Editor editor = prefs.edit();
        // With encoding on, the plain id is stored as an empty string and the argument is not
        // kept. The encoded form has to be supplied separately through setUserIdEncoded.
        if (!isEncodeUserId()) {
            editor.putString("user_id", userId);
        } else {
            editor.putString("user_id", "");
        }
        editor.apply();
    }

    final String getUserIdEncoded() {
        return prefs.getString("user_id_encoded", "");
    }

    final void setUserIdEncoded(String userId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_id_encoded", userId);
        editor.apply();
    }

    private boolean isEncodeUserId() {
        return prefs.getBoolean("encode_user_id", false);
    }

    final void setEncodeUserId(boolean encode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("encode_user_id", encode);
        editor.apply();
    }

    final void setAppId(String appId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("app_id", appId);
        editor.apply();
    }

    final String getMdsServer() {
        return prefs.getString("mds_server", "");
    }

    final void setMdsServer(String mdsServer) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mds_server", mdsServer);
        editor.apply();
    }

    final String getMetadataServer() {
        return prefs.getString("metadata_server", "");
    }

    final boolean isMetadataActive() {
        return prefs.getBoolean("metadata_active", true);
    }

    final String getDebugServer() {
        return prefs.getString("debug_server", "");
    }

    final boolean isDebugActive() {
        return prefs.getBoolean("debug_active", true);
    }

    final String getSetGetServer() {
        return prefs.getString("set_get_server", "");
    }

    final boolean isSetGetActive() {
        return prefs.getBoolean("set_get_active", true);
    }

    final long getHeartbeatInterval() {
        return prefs.getLong("heartbeat_interval", 60000);
    }

    final boolean isHeartbeatActive() {
        return prefs.getBoolean("heartbeat_active", true);
    }

    /**
     * The severity defaults come from EventDefaults constants, so changing those constants changes
     * what is returned whenever no server value has been saved.
     */
    final int getHeartbeatSeverity() {
        return prefs.getInt("heartbeat_severity", EventDefaults.DEFAULT_CODE_1);
    }

    final long getLocationInterval() {
        // Defaults to 0, unlike the heartbeat interval, which defaults to 60000.
        return prefs.getLong("location_interval", 0);
    }

    final boolean isLocationActive() {
        return prefs.getBoolean("location_active", true);
    }

    final int getLocationSeverity() {
        return prefs.getInt("location_severity", EventDefaults.DEFAULT_CODE_2);
    }

    final boolean isIpAddressActive() {
        return prefs.getBoolean("ip_address_active", false);
    }

    final boolean isMacAddressActive() {
        return prefs.getBoolean("mac_address_active", false);
    }

    final boolean isCpuActive() {
        return prefs.getBoolean("cpu_active", true);
    }

    final boolean isMemoryActive() {
        return prefs.getBoolean("memory_active", true);
    }

    final boolean isNetworkActive() {
        return prefs.getBoolean("network_active", true);
    }

    final int getNetworkSeverity() {
        return prefs.getInt("network_severity", EventDefaults.DEFAULT_CODE_3);
    }

    final boolean isSessionActive() {
        return prefs.getBoolean("session_active", true);
    }

    final int getSessionSeverity() {
        return prefs.getInt("session_severity", EventDefaults.DEFAULT_CODE_4);
    }

    final boolean isDataActive() {
        return prefs.getBoolean("data_active", true);
    }

    final int getDataSeverity() {
        return prefs.getInt("data_severity", EventDefaults.DEFAULT_CODE_5);
    }

    final boolean isQosActive() {
        return prefs.getBoolean("qos_active", true);
    }

    final int getQosSeverity() {
        return prefs.getInt("qos_severity", EventDefaults.DEFAULT_CODE_9);
    }

    final boolean isNoneActive() {
        return prefs.getBoolean("none_active", true);
    }

    final int getNoneSeverity() {
        return prefs.getInt("none_severity", EventDefaults.DEFAULT_CODE_8);
    }

    final String getDirectEventCodeList() {
        return prefs.getString("direct_event_code_list", "");
    }

    final boolean isAppActive() {
        return prefs.getBoolean("app_active", true);
    }

    final int getAppSeverity() {
        return prefs.getInt("app_severity", EventDefaults.DEFAULT_CODE_6);
    }

    final long getLimitValue() {
        return prefs.getLong("limit_value", 512);
    }

    final String getEncryptKey() {
        return prefs.getString("encrypt_key", "0000000000000000");
    }

    final String getEncryptIv() {
        return prefs.getString("encrypt_iv", "0000000000000000");
    }

    final String getServerId() {
        return prefs.getString("server_id", "0");
    }

    final void setServerId(String serverId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("server_id", serverId);
        editor.apply();
    }

    final boolean isFinishedWithCrash() {
        return prefs.getBoolean("finished_with_crash", false);
    }

    final void setFinishedWithCrash(boolean status) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("finished_with_crash", status);
        editor.apply();
    }

    public final void saveConfiguration(ServerParser.ConfigResponse configResponse) {
        // Every field goes into this one editor and is applied once at the end, so the whole
        // configuration becomes visible to readers together.
        SharedPreferences.Editor editor = prefs.edit();

        // The optional helpers skip missing values. A response that leaves a field out keeps
        // whatever was stored before, or the getter's default.
        putOptionalString(editor, "register", configResponse.register);

        putOptionalLong(editor, "delay_communication", configResponse.commsTimeout);

        putOptionalLong(editor, "delay_slow_start", configResponse.slowStart);

        putOptionalLong(editor, "holdoff", configResponse.holdoff);

        putOptionalLong(editor, "holdoff_limit", configResponse.holdoffLimit);

        putOptionalLong(editor, "delay_error_entry", configResponse.errorEntry);

        putOptionalLong(editor, "delay_error_exit", configResponse.errorExit);

        putOptionalLong(editor, "delay_playback_settle", configResponse.playbackSettle);

        putOptionalLong(editor, "delay_error_continue", configResponse.errorContinue);

        putOptionalString(editor, "monitor_server", configResponse.monitorServer);

        putOptionalBoolean(editor, "monitor_server_active", configResponse.monitorActive);

        putOptionalString(editor, "metadata_server", configResponse.metadataUrl);

        putOptionalBoolean(editor, "metadata_active", configResponse.metadataActive);

        putOptionalString(editor, "debug_server", configResponse.debugUrl);

        putOptionalBoolean(editor, "debug_active", configResponse.debugActive);

        putOptionalString(editor, "set_get_server", configResponse.setGetUrl);

        putOptionalBoolean(editor, "set_get_active", configResponse.setGetActive);

        putOptionalLong(editor, "heartbeat_interval", configResponse.heartbeatInterval);

        putOptionalBoolean(editor, "heartbeat_active", configResponse.heartbeatActive);

        putOptionalInt(editor, "heartbeat_severity", configResponse.heartbeatSeverity);

        putOptionalLong(editor, "location_interval", configResponse.locationInterval);

        putOptionalBoolean(editor, "location_active", configResponse.locationActive);

        putOptionalInt(editor, "location_severity", configResponse.locationSeverity);

        putOptionalBoolean(editor, "ip_address_active", configResponse.ipAddressActive);

        putOptionalBoolean(editor, "mac_address_active", configResponse.macActive);

        putOptionalBoolean(editor, "cpu_active", configResponse.cpuActive);

        putOptionalBoolean(editor, "memory_active", configResponse.memoryActive);

        putOptionalBoolean(editor, "network_active", configResponse.networkActive);

        putOptionalInt(editor, "network_severity", configResponse.networkSeverity);

        putOptionalBoolean(editor, "session_active", configResponse.sessionActive);

        putOptionalInt(editor, "session_severity", configResponse.sessionSeverity);

        putOptionalBoolean(editor, "data_active", configResponse.dataActive);

        putOptionalInt(editor, "data_severity", configResponse.dataSeverity);

        putOptionalBoolean(editor, "qos_active", configResponse.qosActive);

        putOptionalInt(editor, "qos_severity", configResponse.qosSeverity);

        putOptionalBoolean(editor, "app_active", configResponse.appActive);

        putOptionalInt(editor, "app_severity", configResponse.appSeverity);

        putOptionalBoolean(editor, "none_active", configResponse.noneActive);

        putOptionalInt(editor, "none_severity", configResponse.noneSeverity);

        putOptionalBoolean(editor, "direct_active", configResponse.directActive);

        putOptionalInt(editor, "direct_severity", configResponse.directSeverity);

        putOptionalString(editor, "direct_event_code_list", configResponse.direct);

        putOptionalString(editor, "encrypt_key", configResponse.encryptionKey);

        putOptionalString(editor, "encrypt_iv", configResponse.encryptionIv);

        putOptionalLong(editor, "security_key_id", configResponse.keyId);

        putOptionalString(editor, "security_key_value", configResponse.key);

        putOptionalString(editor, "limit_id", configResponse.limitId);

        putOptionalLong(editor, "limit_value", configResponse.limit);

        // configuration version
        putOptionalString(editor, "configuration version", configResponse.version);

        // Unlike the other fields, this one is written without a presence check. Per the Editor
        // contract, a null value removes the key rather than keeping the old one.
        editor.putString("assets_user_id", configResponse.assetUserId);

        editor.apply();
    }

    /**
     * The key contains a space and must match the literal that saveConfiguration writes.
     */
    final String getConfigurationVersion() {
        return prefs.getString("configuration version", "");
    }

    private static void putOptionalString(SharedPreferences.Editor preferenceEditor, String preferenceKey, String optionalStringValue) {
        // TextUtils.isEmpty is true for both null and "", so a configuration can never overwrite a
        // string setting with an empty value.
        if (!TextUtils.isEmpty(optionalStringValue)) {
            preferenceEditor.putString(preferenceKey, optionalStringValue);//override
        }
    }

    private static void putOptionalLong(SharedPreferences.Editor preferenceEditor, String preferenceKey, Long optionalLongValue) {
        // Boxed parameters let null mean "absent"; the value is unboxed only after the null check,
        // so no NullPointerException can arise here.
        if (null != optionalLongValue) {
            preferenceEditor.putLong(preferenceKey, optionalLongValue);//override
        }
    }

    private static void putOptionalInt(SharedPreferences.Editor preferenceEditor, String preferenceKey, Integer optionalIntValue) {
        if (null != optionalIntValue) {
            preferenceEditor.putInt(preferenceKey, optionalIntValue);//override
        }
    }

    private static void putOptionalBoolean(SharedPreferences.Editor preferenceEditor, String preferenceKey, Boolean optionalBooleanValue) {
        if (null != optionalBooleanValue) {
            preferenceEditor.putBoolean(preferenceKey, optionalBooleanValue);//override
        }
    }

    /**
     * An inner, non-static class, so the background task can use the enclosing instance's prefs
     * and getMonitorServer.
     */
    private final class MonitorServerResolver extends AsyncTask<String, Void, String> {
        private MonitorServerResolver() {
        }

        /**
         * The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute()
         */
        @Override
        protected final String doInBackground(String... urls) {
            // Only the first argument is resolved; setMonitorServer passes exactly one.
            return resolveHostAddress(urls);
        }

        @Override
        protected final void onPostExecute(String result) {
            // onPostExecute runs on the main thread after doInBackground returns. It overwrites
            // the key with either the dotted address or the fallback value.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("monitor_server", result);
            editor.apply();
        }

        /**
         * IP address translation
         *
         * @param host   ip address or host name to resolve
         * @return IPv4 address as a String, or the stored monitor server if resolving fails
         */
        private String resolveHostAddress(String... host) {
            try {
                // ipv4Address returns the raw bytes of the first IPv4 address the host resolves
                // to, and throws UnknownHostException if there is none.
                byte[] addr = DeviceInfo.ipv4Address(host[0]);
                String ipStr = "";
                for (int i = 0; i < addr.length; i++) {
                    ipStr += Integer.toString(addr[i] & 0xFF);  // Converting to unsigned
                    // A dot is added only between octets, never after the last one.
                    if (i + 1 < addr.length)
                        ipStr += ".";
                }
                return ipStr;
            } catch (Exception e) {
            }
            // Any exception during resolution lands here. The currently stored value is returned,
            // normally the unresolved host just saved, so onPostExecute writes the same value
            // back.
            return getMonitorServer();
        }
    }
}
