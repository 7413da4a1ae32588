/*
 * Keeps one process-wide DRM agent in static state and hands it to the rest of the plugin.
 * initialize creates the agent under configLock from the raw activation resource and four PKI
 * streams, applies configureAgent and counts the caller. Later calls reuse the same agent and only
 * reconfigure it with the new session id. release counts down and destroys the agent when the last
 * holder leaves. certificateProvider and rawActivationResId must be set before initialize, and the
 * pass-through methods need the agent to exist.
 */
package com.vallatia.whitebeam.cordova.obmelia;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import com.obmelia.drmagent.v2.AbstractDRMCallbackListener;
import com.obmelia.drmagent.v2.AcquireLicenseRequest;
import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentConfiguration;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMCallbackListener;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMLicenseAcquisitionHandler;
import com.obmelia.drmagent.v2.DRMLogLevel;
import com.obmelia.drmagent.v2.PKIType;
import com.obmelia.drmagent.v2.SecureDeviceResult;
import com.obmelia.drmagent.v2.utils.HTTPConnectionHelperImpl;
import com.obmelia.drmagent.v2.utils.PlayReadyDRMLicenseAcquisitionHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DRMAgentDelegate {

    /**
     * Supplies the raw resource ids that openPkiStream opens, one for each of the four PKI items
     * passed to agent creation.
     */
    public interface CertificateProvider {
        public int getPrivateKeyResId();
        public int getTemplateCertResId();
        public int getModelPrivateKeyResId();
        public int getModelCertResId();
    }

    /**
     * Must be assigned before initialize creates a new agent. If it is null, openPkiStream throws,
     * and initialize rethrows that as a RuntimeException.
     */
    public static CertificateProvider certificateProvider;
    /**
     * Raw resource id of the activation data that initialize reads fully into a byte array for the
     * creation request.
     */
    public static int rawActivationResId;

    // offer thread safe access to agent instance
    private static Lock configLock = new ReentrantLock();
    /**
     * Number of initialize calls not yet matched by release. Only initialize and release change
     * it, both while holding configLock.
     */
    private static int referenceCount = 0;

    /**
     * Sent as the deviceType value by buildDeviceParams.
     */
    public static String deviceType = "androidtablet";
    /**
     * Rewritten every time the HTTP helper's addHeaders runs, with the same timestamp sent as
     * X-Requested-At. It stays empty until the first such call.
     */
    public static String lastRequestedAt = "";

    /**
     * With sessionId "abc" this gives "deviceType=androidtablet&pin=abc". A null id, or the
     * literal string "null", drops the pin part. Values are joined as they are, without URL
     * encoding.
     */
    public static String buildDeviceParams(String sessionId) {
        if ((sessionId != null) && !sessionId.equals("null")) {
            return "deviceType=" + deviceType + "&pin=" + sessionId;
        } else {
            return "deviceType=" + deviceType;
        }
    }

    public static void removeCallbackListener(DRMCallbackListener listener) {
        Tools.checkNotNull("DRMAGENT", agent);
        agent.removeDRMCallbackListener(listener);
    }

    /**
     * Waits up to 5 seconds for configLock and applies configureAgent only when an agent exists.
     * Every failure, including the lock timeout thrown just below, ends in the outer catch and is
     * only logged, so callers never see an exception.
     */
    public static void reconfigure(final Context context, final String sessionId) {

        try {
            if (!configLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                // fail if configLock can't be acquired
                String errMsg = "Timeout received while waiting for lock";
                Log.e("DRMAgentDelegate", errMsg);
                throw new RuntimeException(errMsg);
            }
            // The inner try starts only after the lock is held, so unlock runs only for a lock
            // that was actually taken.
            try {
                if (agent != null) {
                    configureAgent(agent, context, sessionId);
                }

            } finally {
                configLock.unlock();
            }
        } catch (Exception e) {
            String errMsg = "Error while reconfiguring: " + e.getMessage();
            Log.e("DRMAgentDelegate", errMsg, e);

        }
    }

    /**
     * Read by configureAgent, so a new value reaches the agent only at the next initialize or
     * reconfigure.
     */
    private static String selectedMediaPlayer;

    public static void setSelectedMediaPlayer(String playerType) {
        selectedMediaPlayer = playerType;
    }

    /**
     * Returns the shared agent and counts the caller for release. An existing agent is reused
     * after being reconfigured with this sessionId. Otherwise a new one is created, configured and
     * given a callback listener. Any exception, including the lock timeout, is logged and rethrown
     * as a RuntimeException prefixed "Error while initializing: ".
     */
    public static DRMAgent initialize(Context context, final String sessionId) {

        Tools.checkNotNull("context", context);

        try {
            if (!configLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                // fail if configLock can't be acquired
                String errMsg = "Timeout received while waiting for lock";
                Log.e("DRMAgentDelegate", errMsg);
                throw new RuntimeException(errMsg);
            }
            try {
                if (agent != null) {
                    configureAgent(agent, context, sessionId);
                    referenceCount++;
                    return agent;
                }

                // check if some retainer kept a reference thus not allowing
                // the agent to be released even though "release" method was invoked
                if (DRMAgent.DRMAgentFactory.isInstanceCreated()) {
                    Log.w("DRMAgentDelegate", "Agent instance already initialized," +
                            " but we have no reference to it");
                }

                SharedPreferences sharedPreferences = context.
                        getSharedPreferences("obmeLiaSharedPref", Context.MODE_PRIVATE);

                // Defaults to 3 when nothing is stored. The value is clamped to a valid index into
                // DRMLogLevel.values(): a stored -2 becomes 0, and a value past the end becomes
                // the last level.
                int debugLevel = sharedPreferences.getInt("AGENT_LOG_LEVEL", 3);

                if (debugLevel < 0) {
                    debugLevel = 0;
                } else if (debugLevel >= DRMLogLevel.values().length) {
                    debugLevel = DRMLogLevel.values().length - 1;
                }

                InputStream is = context.getResources().openRawResource(
                        rawActivationResId);
                byte[] activationData = new byte[is.available()];
                is.read(activationData);
                is.close();

                // The four streams are added in a fixed order: WMDRM private key, WMDRM template
                // certificate, PlayReady model private key, PlayReady model certificate.
                // openPkiStream chooses whether each comes from a file or a resource.
                List<Pair<PKIType, InputStream>> certificates = new ArrayList<Pair<PKIType, InputStream>>();

                PKIType etype = PKIType.WMDRMPD_PRIVATE_KEY;
                certificates.add(new Pair(etype, openPkiStream(context, etype)));

                etype = PKIType.WMDRMPD_TEMPLATE_CERTIFICATE;
                certificates.add(new Pair(etype, openPkiStream(context, etype)));

                etype = PKIType.PLAYREADY_MODEL_PRIVATE_KEY;
                certificates.add(new Pair(etype, openPkiStream(context, etype)));

                etype = PKIType.PLAYREADY_MODEL_CERTIFICATE;
                certificates.add(new Pair(etype, openPkiStream(context, etype)));

                DRMAgent.DRMAgentFactory.DRMAgentInstanceCreationRequest request = new DRMAgent.DRMAgentFactory.DRMAgentInstanceCreationRequest(
                        context, activationData, certificates);

                request.setLogLevel(DRMLogLevel.values()[debugLevel]);

                agent = DRMAgent.DRMAgentFactory.createInstance(request);

                // Configuration is applied before the listener is registered and before the
                // reference is counted.
                configureAgent(agent, context, sessionId);

                agent.addDRMCallbackListener(new AbstractDRMCallbackListener() {

                    @Override
                    public void onCallbackError(DRMError error, URI contentUri) {

                        String errMsg = "Error received: " + error;
                        if (contentUri != null) {
                            errMsg += "; uri: " + contentUri.toString();
                        }
                    }

                    ;

                    // Hands each URL back unchanged, so the agent uses URLs exactly as given.
                    @Override
                    public String resolveUrl(String url, URI contentUri) {

                        return url;
                    }

                    ;
                });

                // Counted only after creation and configuration have succeeded. A failure above
                // leaves the count unchanged.
                referenceCount++;

                return agent;
            } finally {
                configLock.unlock();
            }
        } catch (Exception e) {
            String errMsg = "Error while initializing: " + e.getMessage();
            Log.e("DRMAgentDelegate", errMsg, e);
            throw new RuntimeException("Error while initializing: " + e.getMessage(), e);
        }
    }

    /**
     * Opens the resource for the given type first. If a readable file exists at that type's fixed
     * /sdcard/obmelia path, the method closes the resource and returns a stream on the file
     * instead. For example, an existing pr_certificate file replaces the
     * PLAYREADY_MODEL_CERTIFICATE resource. Any other PKIType throws IllegalArgumentException, and
     * FileNotFoundException can still arise if the file cannot be opened after the check.
     */
    private static InputStream openPkiStream(Context context, PKIType type)
            throws FileNotFoundException {

        String sdCardPath;
        InputStream resourceStream;

        switch (type) {
            case WMDRMPD_PRIVATE_KEY:
                sdCardPath = "/sdcard/obmelia/wm_privatekey";
                resourceStream = context.getResources().openRawResource(
                        certificateProvider.getPrivateKeyResId());
                break;

            case WMDRMPD_TEMPLATE_CERTIFICATE:
                sdCardPath = "/sdcard/obmelia/wm_certificate";
                resourceStream = context.getResources().openRawResource(
                        certificateProvider.getTemplateCertResId());
                break;

            case PLAYREADY_MODEL_PRIVATE_KEY:
                sdCardPath = "/sdcard/obmelia/pr_privatekey";
                resourceStream = context.getResources().openRawResource(
                        certificateProvider.getModelPrivateKeyResId());
                break;

            case PLAYREADY_MODEL_CERTIFICATE:
                sdCardPath = "/sdcard/obmelia/pr_certificate";
                resourceStream = context.getResources().openRawResource(
                        certificateProvider.getModelCertResId());
                break;

            default:
                throw new IllegalArgumentException("Unhandled PKI type: " + type);
        }

        File certificateFile = new File(sdCardPath);
        InputStream temp = null;
        if (certificateFile.exists() && certificateFile.canRead()) {
            temp = new FileInputStream(certificateFile);
        }

        // a readable file on the filesystem takes precedence over the raw resource
        if (temp != null) {
            try {
                resourceStream.close();
            } catch (IOException e) {
                Log.w("DRMAgentDelegate", "Error while closing resource stream", e);
            }
            return temp;
        }

        return resourceStream;
    }

    /**
     * Reads the agent's configuration, changes it, and writes it back with
     * setDRMAgentConfiguration as the last step. It sets online mode, certificate checking, the
     * selected player, the cache path, the license handler, the HTTP helper and the user agent.
     * The optional properties file is applied after these fixed settings, so its entries can
     * overwrite device properties set here.
     */
    private static void configureAgent(DRMAgent agent, Context context, final String sessionId) {

        DRMAgentConfiguration config = agent.getDRMAgentConfiguration();

        config.setOfflineMode(false);
        config.setTrustAllCertificates(false);
        if (selectedMediaPlayer != null) {
            config.getDeviceProperties().put("general.selected-media-player", selectedMediaPlayer);
        } else {
            // Removing the key ensures that, after setSelectedMediaPlayer(null), an earlier choice
            // does not stay in the device properties.
            config.getDeviceProperties().remove("general.selected-media-player");
        }
        config.setContentCachePath(context.getExternalCacheDir().getAbsolutePath());

        // PlayReady license acquisition handler
        DRMLicenseAcquisitionHandler laHandler = new PlayReadyDRMLicenseAcquisitionHandler(agent) {
            @Override
            public void licenseInstalled() {
                super.licenseInstalled();
            }
        };

        config.setLicenseAcquisitionHandler(laHandler);
        config.setHttpConnectionHelper(
                new HTTPConnectionHelperImpl() {
                    @Override
                    public void addHeaders(Map<String, List<String>> headers) {

                        // Set the ObmeLia header with mandatory value
                        ArrayList<String> inside_secure = new ArrayList<String>();
                        inside_secure.add("1.0");
                        headers.put("ObmeLia", inside_secure);

                        // Set the cookie
                        ArrayList<String> cookieList = new ArrayList<String>();
                        cookieList.add(sessionId);
                        headers.put("Cookie", cookieList);

                        lastRequestedAt = Tools.formatCurrentGmtDate();

                        ArrayList<String> requestedAt = new ArrayList<String>();
                        requestedAt.add(lastRequestedAt);
                        headers.put("X-Requested-At", requestedAt);

                        ArrayList<String> requestingVersion = new ArrayList<String>();
                        requestingVersion.add("v5.3");
                        headers.put("X-Requesting-Version", requestingVersion);
                    }
                }
        );

        config.setUserAgent("StreamBox for Android/2.1.0");

        // Device property overrides are read from this fixed path only when the file exists. Any
        // failure while reading or parsing is logged, and the rest of the configuration is still
        // written back.
        File obmeLiaPath = new File("/sdcard/obmelia/drmagent-configuration.properties");
        if (obmeLiaPath.exists()) {
            try {
                Properties props = new Properties();
                InputStream propsStream = new BufferedInputStream(new FileInputStream(obmeLiaPath));
                try {
                    props.load(propsStream);
                } finally {
                    propsStream.close();
                }

                Set<Object> propKeys = props.keySet();

                String propKeyStr, propValStr, propTypeStr, propName;
                // The key "int.foo.bar=5" splits at the first dot into type "int" and name
                // "foo.bar" and is stored as Integer 5. A key without a dot, or a value that fails
                // to parse, throws into the catch below. That stops the loop and leaves the keys
                // already stored in place. Properties gives no fixed key order.
                for (Iterator iter = propKeys.iterator(); iter.hasNext(); ) {
                    // type.[name.]x.y.z
                    propKeyStr = (String) iter.next();
                    int idx = propKeyStr.indexOf(".");
                    propTypeStr = propKeyStr.substring(0, idx);
                    propName = propKeyStr.substring(idx + 1);

                    propValStr = props.getProperty(propKeyStr);

                    if ("float".equals(propTypeStr)) {
                        Float f = Float.parseFloat(propValStr);
                        config.getDeviceProperties().put(propName, f);
                    } else if ("long".equals(propTypeStr)) {
                        Long l = Long.parseLong(propValStr);
                        config.getDeviceProperties().put(propName, l);
                    } else if ("int".equals(propTypeStr)) {
                        Integer i = Integer.parseInt(propValStr);
                        config.getDeviceProperties().put(propName, i);
                    } else if ("boolean".equals(propTypeStr)) {
                        // parseBoolean gives true only for "true" in any case; every other text
                        // gives false.
                        Boolean b = Boolean.parseBoolean(propValStr);
                        config.getDeviceProperties().put(propName, b);
                    } else if ("string".equals(propTypeStr)) {
                        config.getDeviceProperties().put(propName, propValStr);
                    } else {
                        // An unknown type prefix skips only this key; the loop continues.
                        Log.e("DRMAgentDelegate", "Unhandled type: " + propTypeStr);
                    }
                }
            } catch (Exception e) {
                String errMsg = "Error while loading properties: " + e.getMessage();
                Log.e("DRMAgentDelegate", errMsg, e);
            }
        }

        agent.setDRMAgentConfiguration(config);
    }

    /**
     * Set by initialize and cleared by release once the last reference is released. Writing it
     * directly bypasses configLock and referenceCount.
     */
    public static DRMAgent agent;

    /**
     * Builds a license request for the content. Without a handler it uses the content's own DRM
     * scheme, and with a handler it uses the handler's required scheme. customData is attached
     * only when non-null. Returns the agent's result, or false after logging a DRMAgentException.
     * The agent check sits outside the try, so its failure reaches the caller.
     */
    public static boolean acquireLicense(DRMContent drmContent, String customData,
                                         DRMLicenseAcquisitionHandler laHandler) {

        Tools.checkNotNull("DRMAGENT", agent);

        try {

            Tools.checkNotNull("drmContent", drmContent);

            AcquireLicenseRequest alr;
            if (laHandler == null) {
                alr = new AcquireLicenseRequest(drmContent);
                alr.setDRMScheme(drmContent.getDRMScheme());
            } else {
                alr = new AcquireLicenseRequest(drmContent, laHandler);
                alr.setDRMScheme(laHandler.getRequiredDRMScheme());
            }

            // Set custom data if provided
            if (customData != null) {
                alr.setCustomData(customData);
            }
            return agent.acquireLicense(alr);

        } catch (DRMAgentException e) {
            Log.e("DRMAgentDelegate", e.getMessage(), e);
        }

        return false;
    }

    public static DRMAgent getAgent() {
        Tools.checkNotNull("DRMAGENT", agent);
        return agent;
    }

    public static void addCallbackListener(DRMCallbackListener listener) {
        Tools.checkNotNull("DRMAGENT", agent);
        agent.addDRMCallbackListener(listener);
    }

    public static void addHdmiReceiver(Context context) {
        Tools.checkNotNull("DRMAGENT", agent);
        agent.addHDMIBroadcastReceiver(context);
    }

    public static void removeHdmiReceiver(Context context) {
        Tools.checkNotNull("DRMAGENT", agent);
        agent.removeHDMIBroadcastReceiver(context);
    }

    /**
     * Unlike initialize and reconfigure, a lock timeout or an interrupt escapes to the caller as a
     * RuntimeException. With two initialize calls the count is 2. The first release leaves the
     * agent and sets the count to 1, and the second destroys the agent and sets the count to 0.
     * Without an agent nothing changes.
     */
    public static void release() {
        try {
            if (!configLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                // fail if configLock can't be acquired
                String errMsg = "Timeout received while waiting for lock";
                Log.e("DRMAgentDelegate", errMsg);
                throw new RuntimeException(errMsg);
            }
        } catch (InterruptedException ie) {
            // fail if configLock can't be acquired
            String errMsg = "Interrupted while waiting for lock";
            Log.e("DRMAgentDelegate", errMsg);
            throw new RuntimeException(errMsg);
        }

        try {
            if (agent != null) {
                // only the last reference releases the agent instance
                if (referenceCount == 1) {
                    DRMAgent.DRMAgentFactory.destroyInstance();
                    agent = null;
                }
                referenceCount--;
            }
        } finally {
            configLock.unlock();
        }
    }

    /**
     * Asks the factory instance directly, without the agent field or configLock. Returns true only
     * when none of the four checks reported a failure.
     */
    public static boolean isSecureDevice(Context context) {
        SecureDeviceResult result = DRMAgent.DRMAgentFactory.getInstance().performSecureDeviceCheck(context);

        boolean compliant =
                !result.directoryPermissionCheckFailed &&
                        !result.executableCheckFailed &&
                        !result.fileSystemCheckFailed &&
                        !result.propertyCheckFailed;

        return compliant;
    }
}
