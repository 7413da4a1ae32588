/*
 * Implements the DRM agent on top of a native agent handle that the constructor creates and
 * release frees; zero means released, and checkInitialized guards the operations that need the
 * handle. The configuration is pushed into the static runtime and native settings. Contents opened
 * from a manifest or from header bytes are all wired to this agent, its QoS manager and a fresh
 * session ID. License acquisition, entitlement installation, domain joining and revocation updates
 * go through handlers and the native bridge. Content opening and license acquisition tell the
 * callback listeners about a failure before throwing it, and a broadcast receiver follows HDMI
 * plugging.
 */
package com.obmelia.drmagent.v2.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.obmelia.drmagent.v2.AcquireLicenseRequest;
import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentConfiguration;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMCallbackListener;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMLicenseAcquisitionHandler;
import com.obmelia.drmagent.v2.DRMMetaData;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.HDMIControl;
import com.obmelia.drmagent.v2.InstallEntitlementRequest;
import com.obmelia.drmagent.v2.InstallEntitlementResponse;
import com.obmelia.drmagent.v2.JoinDomainRequest;
import com.obmelia.drmagent.v2.PlayReadySoapError;
import com.obmelia.drmagent.v2.SecureDeviceResult;
import com.obmelia.drmagent.v2.download.DownloadManager;
import com.obmelia.drmagent.v2.internal.cache.CacheStore;
import com.obmelia.drmagent.v2.internal.download.DownloadManagerImpl;
import com.obmelia.drmagent.v2.internal.http.HttpRequests;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativeSettings;
import com.obmelia.drmagent.v2.internal.nativeplayer.dash.DashManifestListener;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4Manifest;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4NativeBridge;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothManifest;
import com.obmelia.drmagent.v2.internal.qosevents.QOSManagerImpl;
import com.obmelia.drmagent.v2.internal.subtitle.playlist.HlsPlaylist;
import com.obmelia.drmagent.v2.utils.PlayReadyDRMJoinDomainHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The agent: its configuration, callback listeners, HDMI control, the contents it opens, license
 * acquisition, entitlements and domains. Created by {@link DRMAgent.DRMAgentFactory}.
 */
public final class DRMAgentImpl implements DRMAgent {
    private static final String TAG = "DRMAgent";
    /** Device property with the URL the PlayReady revocation data is fetched from. */
    public static final String REVOCATION_URL = "playready.revocation-url";
    /** Device property with the domain controller's URL, for faults that name none. */
    public static final String DOMAIN_CONTROLLER_URL = "playready.domain-controller-url";
    /** Device property: true lets contents report the agent's analytics parameters. */
    public static final String ANALYTICS_ENABLED = "general.analytics-enabled";

    private final Context context;
    /**
     * Copy-on-write lets notifyError and the URL resolution loop iterate a snapshot while
     * listeners are added or removed on other threads. Duplicates are kept, so a listener added
     * twice is called twice.
     */
    private final List<DRMCallbackListener> callbackListeners = new CopyOnWriteArrayList<DRMCallbackListener>();
    /**
     * One QoS manager is shared with every content through wire, and with the runtime's analytics
     * tracker until release detaches it.
     */
    private final QOSManagerImpl qosManager = new QOSManagerImpl();
    private final Analytics analytics = new Analytics();
    /**
     * Never null after construction: the constructor falls back to a default configuration, and a
     * null passed to the setter fails before the assignment at its end. isAnalyticsEnabled,
     * acquireLicense and joinDomain rely on this.
     */
    private DRMAgentConfiguration configuration;
    /**
     * Created lazily under the agent's lock. release shuts it down and clears it, so a later
     * getDownloadManager builds a new one.
     */
    private DownloadManagerImpl downloadManager;
    private HDMIControl hdmiControl;
    private BroadcastReceiver hdmiReceiver;
    /**
     * The context the receiver was registered on, kept so release can unregister with it.
     */
    private Context hdmiReceiverContext;
    private volatile boolean hdmiPlugged;
    /**
     * Zero means not created or already released. It is volatile because isInitialized and
     * checkInitialized read it without the lock that release holds when writing it.
     */
    private volatile long nativeHandle;

    /**
     * Reports the content's analytics parameters (logged: the agent has no analytics server).
     */
    public final class Analytics {
        public void report(Map<String, String> parameters) {
            DRMAgentRuntime.logInfo(TAG, "Analytics: %s", parameters);
        }
    }

    public DRMAgentImpl(DRMAgentFactory.DRMAgentInstanceCreationRequest request) {
        // The log level is set first, so the steps that follow already run at the requested level.
        DRMAgentRuntime.setLogLevel(request.getLogLevel());
        this.context = request.getContext();
        this.nativeHandle = DRMAgentNativeBridge.createAgent(request.getData());
        // The tracker receives this agent's QoS manager before the configuration switches QoS on
        // or off.
        DRMAgentRuntime.analyticsTracker.qosManager = qosManager;
        setDRMAgentConfiguration(request.getConfiguration() != null ? request.getConfiguration() : new DRMAgentConfiguration());
    }

    public final long getNativeHandle() {
        return nativeHandle;
    }

    @Override
    public final DRMAgentConfiguration getDRMAgentConfiguration() {
        return configuration;
    }

    /**
     * Takes the configuration into the runtime: HTTP helper, user agent, timeouts, offline mode,
     * player type, cache path, QoS and the native settings named in the device properties.
     */
    @Override
    public final void setDRMAgentConfiguration(DRMAgentConfiguration config) {
        DRMAgentRuntime.checkNotNull("config", config);
        DRMAgentRuntime.configure(config);
        NativeSettings.apply(config.getDeviceProperties());
        // Without a cache path the store keeps whatever path it had before.
        if (config.getContentCachePath() != null) {
            CacheStore.setCachePath(config.getContentCachePath());
        }
        qosManager.setQOSEnabled(config.isQosEnabled());
        // The configuration is stored only after every step above succeeds. If one throws,
        // getDRMAgentConfiguration still returns the old configuration while the runtime may
        // already hold part of the new one.
        this.configuration = config;
    }

    public final QOSManagerImpl getQOSManager() {
        return qosManager;
    }

    public final synchronized DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            downloadManager = new DownloadManagerImpl();
        }
        return downloadManager;
    }

    public final boolean isAnalyticsEnabled() {
        // Only a Boolean true counts: a property holding the string "true", or no property at all,
        // gives false.
        return Boolean.TRUE.equals(configuration.getDeviceProperties().get(ANALYTICS_ENABLED));
    }

    public final Analytics getAnalytics() {
        return analytics;
    }

    public final Map<String, String> getAnalyticsParameters() {
        // A new map is built on each call, so callers may add their own entries without affecting
        // later calls.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("Device_model", Build.MODEL);
        parameters.put("Os_version", Build.VERSION.RELEASE);
        parameters.put("User_agent", DRMAgentRuntime.getUserAgent());
        return parameters;
    }

    private void checkInitialized() {
        if (nativeHandle == 0) {
            throw new DRMAgentException("The agent has been released", DRMError.INVALID_STATE);
        }
    }

    @Override
    public final DRMContent getDRMContent(URI contentURI, DRMContentFormat contentFormat) throws DRMAgentException {
        // A null scheme makes the full overload detect it from the headers.
        return getDRMContent(contentURI, contentFormat, null);
    }

    /**
     * Opens the content's manifest (Smooth Streaming, HLS, MP4 / PIFF / CFF, DASH) and builds the content
     * from its DRM headers; without a scheme given, content with headers is PlayReady, else clear.
     */
    @Override
    public final DRMContent getDRMContent(URI contentURI, DRMContentFormat contentFormat, DRMScheme drmScheme) throws DRMAgentException {
        // These checks sit outside the try below, so their failures reach the caller without
        // notifying listeners.
        DRMAgentRuntime.checkNotNull("contentURI", contentURI);
        DRMAgentRuntime.checkNotNull("contentFormat", contentFormat);
        checkInitialized();
        try {
            List<DRMHeaderInfo> headers = new ArrayList<DRMHeaderInfo>();
            SmoothManifest smoothManifest = null;
            HlsPlaylist hlsPlaylist = null;
            MP4Manifest mp4Manifest = null;
            com.obmelia.android.exoplayer.c.a.d dashManifest = null;
            switch (contentFormat) {
                case SMOOTH_STREAMING:
                    smoothManifest = SmoothManifest.fetch(contentURI);
                    headers.addAll(smoothManifest.getDRMHeaderInfos());
                    break;
                case HTTP_LIVE_STREAMING:
                    hlsPlaylist = HlsPlaylist.fetch(contentURI.toURL());
                    headers.addAll(hlsPlaylist.getDRMHeaderInfos());
                    break;
                case PIFF:
                case MP4:
                case CFF:
                    mp4Manifest = MP4NativeBridge.createManifest(contentURI, contentFormat, DRMAgentRuntime.headerFlags, MP4NativeBridge.DEFAULT_FLAGS);
                    headers.addAll(mp4Manifest.getDRMHeaderInfos());
                    break;
                // MPEG_DASH contributes no DRM headers here, so with no scheme given a DASH
                // content is always CLEARTEXT. WINDOWS_MEDIA and PLAYREADY_ASF fall to default and
                // get no manifest at all.
                case MPEG_DASH:
                    dashManifest = new com.obmelia.android.exoplayer.c.a.e().parse(contentURI.toString(), new ByteArrayInputStream(NativePlayer.fetch(contentURI.toURL())));
                    break;
                default:
                    break;
            }
            // Example: Smooth Streaming with one header gives PLAYREADY, and an HLS playlist with
            // none gives CLEARTEXT. An MP4 manifest whose isHeaderless is true gives PLAYREADY
            // although headers is empty, as do WINDOWS_MEDIA and PLAYREADY_ASF.
            if (drmScheme == null) {
                boolean headerInFile = contentFormat == DRMContentFormat.WINDOWS_MEDIA || contentFormat == DRMContentFormat.PLAYREADY_ASF
                        || (mp4Manifest != null && mp4Manifest.isHeaderless());
                drmScheme = headers.isEmpty() && !headerInFile ? DRMScheme.CLEARTEXT : DRMScheme.PLAYREADY;
            }
            DRMContentImpl content = new DRMContentImpl(contentURI, drmScheme, contentFormat, headers);
            // All three setters run even with null, so only the manifest of the chosen format is
            // set on the content.
            content.setSmoothManifest(smoothManifest);
            content.setHlsPlaylist(hlsPlaylist);
            content.setMp4Manifest(mp4Manifest);
            if (dashManifest != null) {
                DashManifestListener mediaManifest = new DashManifestListener();
                mediaManifest.updateManifest(dashManifest);
                content.setExoManifest(dashManifest);
                content.setMediaManifest(mediaManifest);
            }
            return wire(content);
        } catch (DRMAgentException e) {
            notifyError(e.getDRMError(), contentURI);
            throw e;
        } catch (Exception e) {
            notifyError(DRMError.IO_ERROR, contentURI);
            throw new DRMAgentException("Could not open " + contentURI + ": " + e.getMessage(), DRMError.IO_ERROR, e);
        }
    }

    /**
     * Content from the bytes of its DRM header.
     */
    @Override
    public final DRMContent getDRMContent(byte[] content, DRMContentFormat contentFormat, DRMScheme drmScheme) throws DRMAgentException {
        // Unlike the URI overloads, this one has no null check, no scheme detection and no
        // listener notification; format and scheme are used exactly as given.
        checkInitialized();
        return wire(new DRMContentImpl(contentFormat, drmScheme, content));
    }

    private DRMContentImpl wire(DRMContentImpl content) {
        content.setAgent(this);
        content.setPlayerType(DRMAgentRuntime.getPlayerType());
        // A fresh random session ID is made per call, so opening the same URI twice yields two
        // sessions.
        content.setSessionID(UUID.randomUUID());
        content.setQosManager(qosManager);
        return content;
    }

    @Override
    public final boolean isInitialized() {
        return nativeHandle != 0;
    }

    /**
     * Hands the content's challenge and license URL (the request's override, else the content's,
     * as the callback listeners resolve it) to the request's handler, else the configuration's;
     * on a thread of its own unless the request disabled async.
     *
     * @return for a synchronous request, whether the content's rights are valid afterwards; for
     * an asynchronous one, that the acquisition was started
     */
    @Override
    public final boolean acquireLicense(AcquireLicenseRequest request) throws DRMAgentException {
        DRMAgentRuntime.checkNotNull("request", request);
        checkInitialized();
        // The cast requires a DRMContentImpl, as this agent's getDRMContent returns. Any other
        // DRMContent fails with ClassCastException before the try.
        final DRMContentImpl content = (DRMContentImpl) request.getContent();
        final DRMLicenseAcquisitionHandler handler = request.getLicenseAcquisitionHandler() != null
                ? request.getLicenseAcquisitionHandler() : configuration.getLicenseAcquisitionHandler();
        try {
            // The checks run inside the try, so each failure is reported to the listeners with the
            // content's URI.
            if (handler == null) {
                throw new DRMAgentException("No license acquisition handler configured", DRMError.CONFIGURATION_REQUIRED_DATA_NOT_AVAILABLE);
            }
            // Example: a handler for PLAYREADY given a CLEARTEXT request is rejected with
            // INVALID_PARAMETER.
            if (handler.getRequiredDRMScheme() != request.getDRMScheme()) {
                throw new DRMAgentException("Handler is for " + handler.getRequiredDRMScheme() + ", request for " + request.getDRMScheme(), DRMError.INVALID_PARAMETER);
            }
            String url = request.getLaUrlOverride() != null ? request.getLaUrlOverride() : content.getMetaData(DRMMetaData.RI_URL);
            // Listeners run in order and each sees the previous result. A null answer keeps the
            // current URL, so the last non-null resolution wins.
            for (DRMCallbackListener listener : callbackListeners) {
                String resolved = listener.resolveUrl(url, content.getOriginalContentURI());
                if (resolved != null) {
                    url = resolved;
                }
            }
            if (url == null) {
                throw new DRMAgentException("No license acquisition URL for the content", DRMError.INVALID_STATE);
            }
            // A malformed URL string is caught below and reported as INVALID_PARAMETER.
            final URL licenseUrl = new URL(url);
            // The challenge is built on the calling thread before any new thread starts, so its
            // failures surface here even for async requests.
            final String challenge = content.retrieveChallenge(request.getDRMScheme(), request.getCustomData());
            Runnable acquisition = new Runnable() {
                @Override
                public void run() {
                    handler.acquireLicense(content, licenseUrl, challenge);
                }
            };
            // The async branch returns true as soon as the thread starts; exceptions the handler
            // throws on that thread never reach the catch blocks here.
            if (request.isUseAsync()) {
                new Thread(acquisition, "LicenseAcquisition").start();
                return true;
            }
            acquisition.run();
            // After the synchronous handler returns, the result is whether the content's rights
            // are now VALID. A handler exception other than DRMAgentException propagates without
            // notifying listeners.
            return content.getDRMRights().getRightsType() == com.obmelia.drmagent.v2.DRMRights.DRMRightsType.VALID;
        } catch (DRMAgentException e) {
            notifyError(e.getDRMError(), content.getOriginalContentURI());
            throw e;
        } catch (java.net.MalformedURLException e) {
            notifyError(DRMError.INVALID_PARAMETER, content.getOriginalContentURI());
            throw new DRMAgentException("Invalid license acquisition URL: " + e.getMessage(), DRMError.INVALID_PARAMETER, e);
        }
    }

    /**
     * uri may be null, as the HDMI receiver passes when it reports a policy failure.
     */
    private void notifyError(DRMError error, URI uri) {
        for (DRMCallbackListener listener : callbackListeners) {
            listener.onCallbackError(error, uri);
        }
    }

    @Override
    public final InstallEntitlementResponse installEntitlement(InstallEntitlementRequest request) throws DRMAgentException {
        DRMAgentRuntime.checkNotNull("request", request);
        checkInitialized();
        try {
            // The whole stream is read before the type is checked, so an unsupported type still
            // consumes it.
            byte[] data = DRMAgentNativeBridge.readBytes(request.getInputStream());
            switch (request.getEntitlementType()) {
                case PR_LICENSE_RESPONSE:
                    DRMAgentNativeBridge.installLicenseResponse(nativeHandle, data);
                    break;
                case PR_JOIN_DOMAIN_RESPONSE:
                    DRMAgentNativeBridge.installJoinDomainResponse(nativeHandle, data);
                    break;
                case PR_REVOCATION_DATA:
                    DRMAgentNativeBridge.installRevocationData(nativeHandle, data);
                    break;
                default:
                    // This exception is not among those caught below, so it leaves the method
                    // unchanged. No path of installEntitlement notifies the callback listeners.
                    throw new DRMAgentException("Entitlement type not supported: " + request.getEntitlementType(), DRMError.NOT_SUPPORTED);
            }
            // Every failure throws, so a returned response always says SUCCESS.
            InstallEntitlementResponse response = new InstallEntitlementResponse();
            response.setResponseType(InstallEntitlementResponse.InstallEntitlementResponseType.SUCCESS);
            return response;
        } catch (NativeLayerException e) {
            // Native failures keep their native DRMError code.
            throw new DRMAgentException(e.getMessage(), e.getDRMError(), e);
        } catch (java.io.IOException e) {
            throw new DRMAgentException("Could not read entitlement: " + e.getMessage(), DRMError.IO_ERROR, e);
        }
    }

    /**
     * Joins the domain named by the server's fault (its service id, custom data and redirect URL,
     * the domain controller, else the device property {@link #DOMAIN_CONTROLLER_URL}): the challenge goes through the request's join domain handler, else a
     * PlayReadyDRMJoinDomainHandler, which installs the answer.
     *
     * @return whether a domain was joined
     */
    @Override
    public final boolean joinDomain(JoinDomainRequest request) throws DRMAgentException {
        DRMAgentRuntime.checkNotNull("request", request);
        checkInitialized();
        // The response bytes are decoded with the platform default charset.
        PlayReadySoapError fault = new PlayReadySoapError(new String(request.getAcquireLicenseResponse()));
        // The fault's redirect URL wins over the device property. Property values are Objects,
        // hence the toString when the URL is built.
        Object url = fault.getRedirectUrl() != null ? fault.getRedirectUrl() : configuration.getDeviceProperties().get(DOMAIN_CONTROLLER_URL);
        if (url == null) {
            throw new DRMAgentException("No domain controller URL", DRMError.CONFIGURATION_REQUIRED_DATA_NOT_AVAILABLE);
        }
        String customData = request.getCustomData() != null ? request.getCustomData() : fault.getCustomData();
        String challenge = new String(DRMAgentNativeBridge.generateJoinDomainChallenge(nativeHandle, fault.getServiceId(), null,
                configuration.getJoinDomainFriendlyName(), customData));
        PlayReadyDRMJoinDomainHandler handler = request.getPlayReadyJoinDomainHandler() != null
                ? request.getPlayReadyJoinDomainHandler() : new PlayReadyDRMJoinDomainHandler(this);
        // The joined-domain count is sampled before and after: 1 before and 2 after returns true.
        // A handler that returns without joining leaves the count unchanged and gives false.
        int joined = DRMAgentNativeBridge.getJoinedDomainCount();
        try {
            handler.joinDomain(new URL(url.toString()), challenge);
        } catch (java.net.MalformedURLException e) {
            throw new DRMAgentException("Invalid domain controller URL: " + e.getMessage(), DRMError.INVALID_PARAMETER, e);
        }
        return DRMAgentNativeBridge.getJoinedDomainCount() > joined;
    }

    /**
     * Fetches the PlayReady revocation data from the URL of the device property
     * {@link #REVOCATION_URL} and installs it; without that property there is nothing to update.
     */
    @Override
    public final void updateRevocationData(DRMScheme scheme) {
        checkInitialized();
        Object url = configuration.getDeviceProperties().get(REVOCATION_URL);
        // A scheme other than PLAYREADY, or a missing property, only logs and returns without
        // error.
        if (scheme != DRMScheme.PLAYREADY || url == null) {
            DRMAgentRuntime.logInfo(TAG, "No revocation data source for " + scheme);
            return;
        }
        try {
            byte[] data = HttpRequests.execute(new HttpRequests.HttpRequestSpec(HttpRequests.HttpMethod.GET, new URL(url.toString()), 0), null).data;
            // Installation goes through installEntitlement, so native failures arrive already
            // converted to DRMAgentException.
            installEntitlement(new InstallEntitlementRequest(InstallEntitlementRequest.InstallEntitlementRequestType.PR_REVOCATION_DATA, data));
        } catch (java.io.IOException e) {
            throw new DRMAgentException("Could not update revocation data: " + e.getMessage(), DRMError.IO_ERROR, e);
        }
    }

    @Override
    public final void addDRMCallbackListener(DRMCallbackListener listener) {
        DRMAgentRuntime.checkNotNull("listener", listener);
        callbackListeners.add(listener);
    }

    @Override
    public final void removeDRMCallbackListener(DRMCallbackListener listener) {
        // Removes one occurrence only, so a listener added twice needs two removals.
        callbackListeners.remove(listener);
    }

    @Override
    public final void setHDMIControl(HDMIControl control) throws DRMAgentException {
        DRMAgentRuntime.checkNotNull("control", control);
        // The control is only stored here; the HDMI receiver reads it on its next broadcast.
        this.hdmiControl = control;
    }

    public final HDMIControl getHDMIControl() {
        return hdmiControl;
    }

    /**
     * Follows the HDMI plug state; output is allowed only once an HDMI control is set up.
     */
    @Override
    public final synchronized void addHDMIBroadcastReceiver(Context context) {
        // Only the first call registers. Later calls, even with another context, are ignored until
        // the receiver is removed.
        if (hdmiReceiver == null) {
            hdmiReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // A broadcast without the state extra counts as unplugged.
                    hdmiPlugged = intent.getBooleanExtra("state", false);
                    // Plugging in while no control is set reports POLICY_CHECK_FAILURE to the
                    // listeners with no URI.
                    if (hdmiPlugged && hdmiControl == null) {
                        notifyError(DRMError.POLICY_CHECK_FAILURE, null);
                    }
                }
            };
            context.registerReceiver(hdmiReceiver, new IntentFilter("android.intent.action.HDMI_PLUGGED"));
            hdmiReceiverContext = context;
        }
    }

    @Override
    public final synchronized void removeHDMIBroadcastReceiver(Context context) {
        if (hdmiReceiver != null) {
            // Unregisters on the given context, which should be the one the receiver was
            // registered on; release passes the stored one. The stored context is left in place.
            context.unregisterReceiver(hdmiReceiver);
            hdmiReceiver = null;
        }
    }

    /**
     * Looks for the signs of a rooted device: test-keys build, su binaries, a superuser app,
     * writable system directories.
     */
    @Override
    public final SecureDeviceResult performSecureDeviceCheck(Context context) {
        SecureDeviceResult result = new SecureDeviceResult();
        // Build.TAGS is tested for null before the substring search.
        result.propertyCheckFailed = Build.TAGS != null && Build.TAGS.contains("test-keys");
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"}) {
            // The flag ORs over all four paths, so any one existing su binary sets it.
            result.fileSystemCheckFailed |= new File(path).exists();
        }
        result.executableCheckFailed = new File("/system/app/Superuser.apk").exists();
        result.directoryPermissionCheckFailed = new File("/system").canWrite();
        // The blacklists are always empty.
        result.blackListedJavaPackages = Collections.emptyList();
        result.blackListedInstalledApplications = Collections.emptyList();
        return result;
    }

    /**
     * Releases the download manager, the HDMI receiver and the native agent.
     */
    public final synchronized void release() {
        // A second call finds everything cleared or zero and only clears the listeners and the
        // tracker's QoS manager again.
        if (downloadManager != null) {
            downloadManager.shutdown();
            downloadManager = null;
        }
        if (hdmiReceiver != null) {
            removeHDMIBroadcastReceiver(hdmiReceiverContext);
        }
        // Listeners are dropped, so failures after release reach nobody.
        callbackListeners.clear();
        DRMAgentRuntime.analyticsTracker.qosManager = null;
        // Once the handle is zeroed, checkInitialized makes later operations throw INVALID_STATE.
        if (nativeHandle != 0) {
            DRMAgentNativeBridge.releaseAgent(nativeHandle);
            nativeHandle = 0;
        }
    }
}
