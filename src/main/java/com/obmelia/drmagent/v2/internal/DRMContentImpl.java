/*
 * Represents one piece of DRM-managed media and drives its native DRM lifecycle. It holds the
 * format, scheme, URI and DRM header list, and binds those headers to native content handles on
 * demand. Binding is reference counted in openHandles, under a fair, reentrant session lock shared
 * by every instance. Content is opened either through a lazily created NativePlayer or, for
 * external players, with nativeSetContent. Rights checks, license acquisition, track and quality
 * selection, download-and-play, subtitles, cache cleanup and QoS reporting all go through that
 * same acquire/release handle bracket. setAgent (and setSessionID for opening) must come before
 * any handle work, and release ends the instance's native use.
 */
package com.obmelia.drmagent.v2.internal;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.obmelia.android.exoplayer.c.a.d;
import com.obmelia.android.exoplayer.c.a.h;
import com.obmelia.drmagent.v2.AcquireLicenseRequest;
import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMCacheInfo;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMContentListener;
import com.obmelia.drmagent.v2.DRMContentState;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMLicenseAcquisitionHandler;
import com.obmelia.drmagent.v2.DRMMetaData;
import com.obmelia.drmagent.v2.DRMPermission;
import com.obmelia.drmagent.v2.DRMRights;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.MediaManifest;
import com.obmelia.drmagent.v2.download.DownloadManager;
import com.obmelia.drmagent.v2.internal.subtitle.SubtitleManager;
import com.obmelia.drmagent.v2.internal.subtitle.playlist.HlsPlaylist;
import com.obmelia.drmagent.v2.internal.keyextensions.KeyExtensionManager;
import com.obmelia.drmagent.v2.internal.natives.NativeEngine;
import com.obmelia.drmagent.v2.internal.nativeplayer.DelegatingMediaPlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.MediaPlayerFactory;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativeSettings;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativeUuid;
import com.obmelia.drmagent.v2.internal.nativeplayer.hls.HlsNativePlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.dash.DashNativePlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4Manifest;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4NativeBridge;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.Mp4NativePlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.ProgressiveMp4Player;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothManifest;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothNativePlayer;
import com.obmelia.drmagent.v2.internal.download.DownloadManagerImpl;
import com.obmelia.drmagent.v2.internal.download.NativeDownloadListener;
import com.obmelia.drmagent.v2.internal.cache.CacheStore;
import com.obmelia.drmagent.v2.internal.qosevents.QOSManagerImpl;
import com.obmelia.drmagent.v2.internal.qosevents.QosEvent;
import com.obmelia.drmagent.v2.internal.subtitles.SideloadedSubtitleManagerImpl;
import com.obmelia.drmagent.v2.internal.util.DrmRuntimeInit;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.v2.qos.QOSInfo;
import com.obmelia.drmagent.v2.subtitles.SideloadedSubtitleManager;
import com.obmelia.drmagent.v2.subtitles.Subtitle;
import com.obmelia.drmagent.v2.utils.AudioTrackHelper;
import com.obmelia.drmagent.v2.utils.SubtitleTrackHelper;
import com.obmelia.drmagent.v2.utils.VideoQualityLevelHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is the internal DRM Agent content implementation.
 */
public final class DRMContentImpl implements DRMContent {

    /**
     * Tag passed to every log call in this class.
     */
    private static final String DRM_CONTENT_TAG = "DRMContent";

    /**
     * Static and fair, so all content instances share one lock and waiting threads get it in
     * arrival order. Every acquireLock caller unlocks in a finally block. Because the lock is
     * reentrant, nested paths still work, for example openNativeSession calling
     * ensureNativePlayer, which locks again.
     */
    private static Lock sessionLock = new ReentrantLock(true);

    /**
     * Tracks the number of native content handles currently initialized.
     */
    private static AtomicInteger handleCounter = new AtomicInteger(0);

    /**
     * Fixed at construction and never null, since every constructor checks it. It selects the
     * native player type, which operations are supported and how metadata is read.
     */
    private DRMContentFormat drmContentFormat;
    /**
     * CLEARTEXT turns acquireHandle and releaseHandle into no-ops for native binding. Operations
     * that require protection then throw INVALID_STATE.
     */
    private DRMScheme drmScheme;

    /**
     * Feeds native validation, file-path initialization, cache keys, download-and-play and
     * equals/hashCode. The header-bytes constructor leaves it null until setContentUri is called.
     */
    protected URI contentUri;

    /**This is the URI of the stream for the native player. */
    protected URI nativeUri;

    /**
     * Decides between the native-player path (retrieveMediaPlayer) and the external-player path
     * (open). PlayerType.isProxy further decides whether playback goes through a local output
     * file. It must be set before the native player is first created.
     */
    protected PlayerType playerType = PlayerType.NEXPLAYER;

    /**
     * This is the smooth streaming manifest
     */
    protected SmoothManifest smoothManifest;

    /**
     * This is the in-memory buffer size handed to the native players
     */
    protected int bufferSize = 1024;

    /**
     * This is the in-memory buffer count handed to the HTTP Live Streaming native player
     */
    protected int bufferCount = 1;

    //This corresponds to the underlying native handle.
    private List<DRMHeaderInfo> headerInfos;

    /**
     * Bound to the main looper, so DownloadEventForwarder callbacks posted through it reach
     * listeners on the main thread rather than on the native download thread.
     */
    private final Handler mainHandler;

    /**
     * This is a reference to the parent agent implementation.
     */
    private DRMAgentImpl agent;

    /**
     * Passed to the HLS native player at creation and cleared from cache on release when the cache
     * setting asks for it.
     */
    private HlsPlaylist hlsPlaylist;

    /**
     * Created lazily by ensureSubtitleManager and shared with the sideloaded subtitle manager.
     * Stopped on release or when the "none" subtitle track is selected.
     */
    private SubtitleManager subtitleManager;

    /**
     * When present, receives customData and laUrlOverride as they are set, and frees the session
     * on release of headerless content. Values set before this manager is assigned are not pushed
     * to it.
     */
    private KeyExtensionManager keyExtensionManager;

    /**
     * This maps to the streaming session ID
     * It holds an internal session ID to be able to track this session.
     */
    protected UUID sessionId;
    /**
     * Only settable for HTTP Live Streaming. getDRMRights reports headerless HLS as VALID without
     * asking the native layer.
     */
    protected boolean headerless;
    /**
     * Cache filled on the first successful getVideoQualityLevels call for adaptive formats, after
     * duplicates are removed. Callers always get a copy. setVideoQualityLevels does not overwrite
     * it.
     */
    private List<VideoQualityLevel> videoQualityLevels;
    /**
     * Computed only by setExoManifest, so it stays false for content that never receives an
     * ExoPlayer manifest.
     */
    private boolean hasAudioOnlyTrack;

    /* The following is used to handle the Download & Play feature */
    private boolean downloadAndPlay;
    /**
     * Returned by the download manager when download-and-play is prepared online. It is used to
     * start the download on open and to cancel it on release, and stays null offline.
     */
    private UUID downloadAndPlayIdentifier;
    /**
     * Holds the caller's original request object, stored once enableDownloadAndPlay succeeds. The
     * validated copy is what goes to the download manager.
     */
    private DownloadAndPlayRequest downloadAndPlayRequest;

    /**
     * This allows one to store values on behalf of the applications using the DRM API.
     */
    private Map<String, Object> sessionStore;

    /**
     * Starts CLOSED. acquireHandle sets INITIALIZED. openNativeSession sets OPEN,
     * OPEN_AND_DOWNLOADING or DOWNLOADING. stopPlayback sets CLOSED or DOWNLOADING. release moves
     * through RELEASING to RELEASED, and download completion events move DOWNLOADING to CLOSED.
     */
    private DRMContentState contentState = DRMContentState.CLOSED;

    /**
     * Set by getDRMRights on the non-headerless path and cleared by deleteRights.
     * getCachedDRMRights serves it without a native query.
     */
    private DRMRights cachedRights = null;
    private boolean rightsChecked = false;

    /**
     * Guards mediaPlayer creation, release and position reads. It is separate from the static
     * sessionLock so position polling from subtitles and QoS does not wait on native DRM work.
     */
    private Lock playerLock = new ReentrantLock();

    /**
     * Reference count of acquireHandle calls on protected content. For example, open takes it to
     * 1, a getMetaData call inside takes it to 2 and back to 1, and the headers stay bound until
     * it returns to 0.
     */
    private int openHandles = 0;

    /**
     * Only ever switched on, through enableCloseCaptions.
     */
    private boolean closeCaptionsEnabled;
    private DRMContentListener contentListener;
    private DownloadManager.DownloadEventListener downloadEventListener;

    /**
     * Created at most once per open session by retrieveMediaPlayer. onMediaPlayerReleased clears
     * it once the handle count reaches zero, and subtitle display goes through it.
     */
    DelegatingMediaPlayer mediaPlayer;
    /**
     * Created lazily by ensureNativePlayer with the class matching drmContentFormat. release stops
     * and destroys it and sets it back to null.
     */
    protected NativePlayer nativePlayer;
    /**
     * Adapter created the first time a real subtitle track is selected, then reused for later
     * selections.
     */
    private SubtitleManager.SubtitlePlayer subtitlePlayer;
    /**
     * A HashSet, so a callback registered twice is notified once. release notifies each one and
     * then empties the set.
     */
    private Set<ContentSessionCallback> sessionCallbacks = new HashSet<ContentSessionCallback>();

    /**
     * Forwarded to the key extension manager when one is present.
     */
    protected String laUrlOverride;
    /**
     * Also attached to the synchronous license request built in acquireLicenseIfNeeded.
     */
    private String customData;
    /**
     * Null means not yet known. isLive fills it from the native player for formats other than PIFF
     * and CFF and reuses it afterwards.
     */
    private Boolean live;
    /**
     * When non-null, initializeHeader opens the native handle from this file's path instead of the
     * URI path.
     */
    private File localFile;
    /**
     * Source of headerless detection and of the silent license URL for CFF. It is released through
     * MP4NativeBridge on release and rebuilt by embedLicenses.
     */
    private MP4Manifest mp4Manifest;
    /**
     * The ExoPlayer manifest handed in by setExoManifest; its contents decide hasAudioOnlyTrack.
     */
    private d exoManifest;

    private SideloadedSubtitleManagerImpl sideloadedSubtitleManager;
    /**
     * When set, rights queries, challenge generation and rights deletion go through this handler
     * by content id instead of native constraint calls.
     */
    private NativeLicenseHandler licenseHandler;
    /**
     * Must be set before release, which logs playback statistics through it, and before any QoS
     * report.
     */
    private QOSManagerImpl qosManager;
    private MediaManifest mediaManifest;
    private MediaManifest.MediaManifestUpdateListener manifestUpdateListener;

    /**
     * The single header is wrapped in a one-entry list, so acquireHandle binds that entry and
     * never takes the empty-list path. contentUri stays null here, so URI-based operations need
     * setContentUri first.
     */
    protected DRMContentImpl(DRMContentFormat drmContentFormat, DRMScheme drmScheme, byte[] drmheader) {
        DRMAgentRuntime.checkNotNull("drmheader", drmheader);
        DRMAgentRuntime.checkNotNull("drmScheme", drmScheme);
        DRMAgentRuntime.checkNotNull("drmContentFormat", drmContentFormat);

        this.drmScheme = drmScheme;
        this.drmContentFormat = drmContentFormat;
        this.headerInfos = Arrays.asList(new DRMHeaderInfo(drmheader));
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Leaves headerInfos unset, which is why only the four-argument constructor calls it and then
     * assigns the list.
     */
    private DRMContentImpl(URI uri, DRMScheme drmScheme, DRMContentFormat drmContentFormat) {
        DRMAgentRuntime.checkNotNull("drmContentFormat", drmContentFormat);
        DRMAgentRuntime.checkNotNull("drmScheme", drmScheme);
        DRMAgentRuntime.checkNotNull("uri", uri);

        this.contentUri = uri;
        this.drmScheme = drmScheme;
        this.drmContentFormat = drmContentFormat;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The caller's list is stored as is, not copied. If it is empty, acquireHandle appends a
     * header to it, so it must then allow additions.
     */
    protected DRMContentImpl(URI uri, DRMScheme drmScheme, DRMContentFormat drmContentFormat, List<DRMHeaderInfo> drmheaderInfos) {
        this(uri, drmScheme, drmContentFormat);
        DRMAgentRuntime.checkNotNull("drmContentMetadata", drmheaderInfos);

        this.headerInfos = drmheaderInfos;
    }

    /**
     * Sets the internal playerType - note that it is not accessible from the SDK interface
     *
     * @param playerType The player type that this content should be loaded with
     */
    final void setPlayerType(PlayerType playerType) {
        // Must be called before the native player is created or the content is opened, since both
        // read playerType once.
        this.playerType = playerType;
    }

    /**
     * For native players acquireHandle(false) accepts cleartext content, while external players
     * require protection. openNativeSession(false) then creates the native player, when used, and
     * sets the state without opening a session. The handle taken here stays counted in
     * openHandles.
     */
    public final void prepareContent() throws Exception {
        acquireHandle(!PlayerType.isNativePlayer(playerType));
        openNativeSession(false);
    }

    public final void setHeaderless (boolean headerless) {
        // Fails through DrmRuntimeInit.require for any format other than HTTP Live Streaming.
        DrmRuntimeInit.require((drmContentFormat == DRMContentFormat.HTTP_LIVE_STREAMING));
        this.headerless = headerless;
    }

    public final void setBufferSizeLimit (long limit) {
        // Goes straight to the native player and does not create it, so it needs a prior call that
        // ran ensureNativePlayer.
        nativePlayer.setBufferSize(limit);
    }

    /**
     * Read only when the native player is created, so changing it afterwards has no effect on an
     * existing player.
     */
    final void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public final void setSubtitlesSuppressed(boolean suppressed) {
        if (subtitleManager != null) {
            // Only acts once a subtitle manager exists. Turning suppression off also interrupts
            // its worker, while turning it on leaves the worker alone.
            subtitleManager.setSuppressed(suppressed);
            if (!suppressed) {
                subtitleManager.interruptWorker();
            }
        }
    }

    final void setBufferCount(int bufferCount) {
        this.bufferCount = bufferCount;
    }

    public final UUID getSessionID() {
        return sessionId;
    }

    public final void setSessionID(UUID sessionId) {
        // A null id is rejected. The id is checked again by NativeUuid.validate when the native
        // player is created and passed as a string to nativeSetContent.
        DRMAgentRuntime.checkNotNull("uuid", sessionId);

        this.sessionId = sessionId;
    }

    @Override
    public final UUID getDownloadAndPlayIdentifier() {
        return downloadAndPlayIdentifier;
    }

    public final Map<String, Object> getDRMContentSessionStore() {
        // Created on first access and kept for the life of the instance. Values stored here are
        // never read by this class.
        if (sessionStore == null) {
            sessionStore = new HashMap<String, Object>();
        }

        return sessionStore;
    }

    public final void setContentUri(URI contentUri) {
        this.contentUri = contentUri;
    }

    public final void setSmoothManifest(SmoothManifest manifest) {
        this.smoothManifest = manifest;
    }

    public final void setCustomData(String data) {
        this.customData = data;
        // Applied to the key extension manager immediately if one exists. It is also kept for
        // later license requests.
        if (keyExtensionManager != null) {
            keyExtensionManager.setCustomData(customData);
        }
    }

    public final void setLaUrlOverride(String override) {
        this.laUrlOverride = override;
        if (keyExtensionManager != null) {
            keyExtensionManager.setLaUrlOverride(laUrlOverride);
        }
    }

    /**
     * This method resolves the actual content against the used player implementation
     */
    private URI resolveContentUri() {
        if (DRMAgentRuntime.isTraceEnabled()) {
            new StringBuilder("URI: ").append(contentUri);
            new StringBuilder("Player Type: ").append(playerType);
            new StringBuilder("Using proxy: ").append(PlayerType.isProxy(playerType) ? "yes" : "no");
        }

        if (PlayerType.isNativePlayer(playerType) && !PlayerType.isProxy(playerType)) {
            new StringBuilder("Native player URL: ").append(nativeUri);
        }


        URI resolvedUri;
        // Proxied native playback serves a local URI set by openNativeSession. Until a session is
        // opened that URI is null, and asking for it fails with INVALID_STATE.
        if (PlayerType.isNativePlayer(playerType) && PlayerType.isProxy(playerType)) {
            if (nativeUri == null) {
                throw new DRMAgentException("Native player in use, please use 'open' to prepare for play before retrieving the content URI", DRMError.INVALID_STATE);
            }
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB) {
                try {
                    resolvedUri = URI.create(nativeUri.toURL().toString().replace("http://", "httplive://"));
                    DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "Honeycomb 3.0 detected, rewritten URL: " + resolvedUri);
                    return resolvedUri;
                } catch (MalformedURLException mue) {
                    //ignore and use nativeUri
                }
            }
            resolvedUri = nativeUri;
        } else {
            // External players, and native players without a proxy, play the original content URI.
            resolvedUri = contentUri;
        }

        return resolvedUri;
    }

    /**
     * @return the media content uri
     */
    @Override
    public final URI getOriginalContentURI() {
        return contentUri;
    }

    @Override
    public final DRMContentFormat getDRMContentFormat() {
        return drmContentFormat;
    }

    @Override
    public final DRMScheme getDRMScheme() {
        return drmScheme;
    }

    /**
     * Takes a protected handle, so cleartext content throws INVALID_STATE. Headerless HLS is
     * reported VALID. With a license handler, the status comes from the content id. Otherwise the
     * native PLAY constraint is read, with start and end dates turned into Date bounds. The result
     * is cached, and the handle is released on every path.
     */
    @Override
    public final DRMRights getDRMRights() {
        DRMRights finalRights;

        acquireHandle(true);

        try {
            DRMAgentNativeBridge.systemShakedown();

            if (drmContentFormat == DRMContentFormat.HTTP_LIVE_STREAMING && headerless) {
                finalRights = new DRMRights(DRMRights.DRMRightsType.VALID);
            } else {
                DRMRights.DRMRightsType rightsStatus = DRMRights.DRMRightsType.VALID;
                Date notValidBeforeTime = null;
                Date notValidAfterTime = null;
                if (drmScheme != DRMScheme.CLEARTEXT) {
                    new StringBuilder("Retrieving DRM rights status for: ").append(contentUri);

                    if (licenseHandler != null) {
                        // getMetaData takes and releases its own handle, nesting inside the one
                        // held here; the count goes from 1 to 2 and back.
                        String contentId = getMetaData(DRMMetaData.CONTENT_ID);
                        rightsStatus = licenseHandler.getRightsStatus(contentId);
                    } else {
                        DRMPermission permType = DRMPermission.PLAY;
                        DRMConstraint rightsInfo = new DRMConstraint();
                        // Permission types are passed to the native layer as ordinal plus one. A
                        // -1 return is treated as failure and leaves rightsInfo unused. Otherwise
                        // the raw native status is mapped to a DRMRightsType.
                        if (nativeGetConstraint(agent.getNativeHandle(), getNativeHandle(), permType.ordinal() + 1, rightsInfo) == -1)
                            rightsInfo = null;
                        else
                            rightsInfo.setRightsStatus();
                        if (rightsInfo != null) {
                            rightsStatus = rightsInfo.rightsStatus;
                            new StringBuilder("Rights Status: ").append(rightsStatus);
                            // -1 is the native "no bound" value, so the matching Date stays null
                            // and the rights carry no lower or upper time limit.
                            if (rightsInfo.startDate != -1) {
                                notValidBeforeTime = new Date(rightsInfo.startDate);
                            }
                            if (rightsInfo.endDate != -1) {
                                notValidAfterTime = new Date(rightsInfo.endDate);
                            }
                        } else {
                            DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "Failed to retrieve rights status!");
                            // A failed native query still yields a DRMRights object, with UNKNOWN
                            // status and no dates, rather than an exception.
                            rightsStatus = DRMRights.DRMRightsType.UNKNOWN;
                        }
                    }
                }
                // Replaced on every non-headerless query, so the cache always holds the latest
                // native answer. Headerless HLS never fills it.
                cachedRights = new DRMRights(rightsStatus, notValidBeforeTime, notValidAfterTime);
                finalRights = cachedRights;
            }
        } finally {
            releaseHandle();
        }

        return finalRights;
    }

    /**
     * Falls back to a full native query whenever nothing is cached. For headerless HLS that
     * happens on every call, because that path never stores a result.
     */
    public final DRMRights getCachedDRMRights() {
        return cachedRights == null ? getDRMRights() : cachedRights;
    }

    public final String getContentType() {
        acquireHandle(true);

        try {
            // Metadata types use the same ordinal-plus-one convention as permissions. The call
            // reads from the first header's native handle.
            return nativeGetMetaData(agent.getNativeHandle(), getNativeHandle(), (DRMMetaData.CONTENT_TYPE.ordinal() + 1));
        } finally {
            releaseHandle();
        }
    }

    private long getNativeHandle() {
        // Only the first header's handle is used, so single-handle operations on multi-key content
        // address that header alone. The value is valid only while the headers are bound, between
        // acquireHandle and the last releaseHandle.
        return headerInfos.get(0).getNativeHandlePointer();
    }

    @Override
    public final String getMetaData(DRMMetaData metaData) {
        acquireHandle(true);

        try {
            // For headerless CFF the silent license URL comes from the MP4 manifest, because there
            // is no header to read it from. isHeaderless takes its own nested handle to decide
            // this.
            if (drmContentFormat == DRMContentFormat.CFF && metaData.equals(DRMMetaData.WEB_INITIATOR_URL_SILENT) && isHeaderless()) {
                return mp4Manifest.getLicenseAcquisitionLocationBaseURL().toString();
            } else {
                return nativeGetMetaData(agent.getNativeHandle(), getNativeHandle(), (metaData.ordinal() + 1));
            }
        } finally {
            releaseHandle();
        }
    }

    @Override
    public final DRMContentState getDRMContentState() {
        return contentState;
    }

    public final void setHlsPlaylist(HlsPlaylist hlsPlaylist) {
        this.hlsPlaylist = hlsPlaylist;
    }

    public final void setMp4Manifest(MP4Manifest manifest) {
        this.mp4Manifest = manifest;
    }

    public final SubtitleManager getSubtitleController() {
        ensureSubtitleManager();
        return subtitleManager;
    }

    public final void setExoManifest(d manifest) {
        this.exoManifest = manifest;

        boolean audioOnly = false;
        // Scans the nested entries of exoManifest.a(0).c and their c lists, and the first element
        // that is an instance of h.b sets the flag. An empty manifest leaves it false.
        for (com.obmelia.android.exoplayer.c.a.a_2 as : exoManifest.a(0).c) {
            for (h tf : as.c) {
                if (tf instanceof h.b) {
                    audioOnly = true;
                    break;
                }
            }

            // The inner break leaves only the inner loop, so this check stops the outer loop as
            // soon as a match is found.
            if (audioOnly) {
                break;
            }
        }

        hasAudioOnlyTrack = audioOnly;
    }

    public final d getExoManifest() {
        return exoManifest;
    }

    public final HlsPlaylist getHlsPlaylist() {
        return hlsPlaylist;
    }

    public final SmoothManifest getStreamManifest() {
        return smoothManifest;
    }

    public final MP4Manifest getMp4Manifest() {
        return mp4Manifest;
    }

    public final boolean hasAudioOnly() {
        return hasAudioOnlyTrack;
    }

    public final List<DRMHeaderInfo> getHeaderInfos() {
        // Returns the live list, so changes made by the caller also change what acquireHandle
        // binds.
        return headerInfos;
    }

    /**
     * This sets the agent for the content instance
     *
     * @param agent The agent to use
     */
    public final void setAgent(DRMAgentImpl agent) {
        // Every native call passes agent.getNativeHandle(), so this must be set before any handle,
        // rights or open operation.
        this.agent = agent;
    }

    public final void setLicenseHandler(NativeLicenseHandler licenseHandler) {
        this.licenseHandler = licenseHandler;
    }

    public final NativeLicenseHandler getRightsHandler() {
        return licenseHandler;
    }

    /**
     * @return request containing the download & play parameters or null if not enabled
     */
    public final DownloadAndPlayRequest getDownloadAndPlayRequest() {
        return downloadAndPlayRequest;
    }

    public final boolean isCloseCaptionsEnabled() {
        return closeCaptionsEnabled;
    }

    public final void setKeyExtensionManager(KeyExtensionManager keyExtensionManager) {
        this.keyExtensionManager = keyExtensionManager;
    }

    public final KeyExtensionManager getKeyExtensionManager() {
        return keyExtensionManager;
    }

    /**
     * Reports the flag set through setHeaderless for HLS. isHeaderless instead asks the MP4
     * manifest for CFF content.
     */
    public final boolean isHeaderlessSession() {
        return headerless;
    }

    @Override
    public final void stopPlayback() {
        // Does nothing once the content is closed or being released. Otherwise it stops the native
        // player under the session lock. Download-and-play content that was both open and
        // downloading returns to DOWNLOADING so its state still shows the download. Handles are
        // not released here.
        if (contentState != DRMContentState.CLOSED
                && contentState != DRMContentState.CLOSING
                && contentState != DRMContentState.RELEASED
                && contentState != DRMContentState.RELEASING) {
            acquireLock();
            try {
                if (nativePlayer != null) {
                    nativePlayer.stop();
                    if (downloadAndPlay && contentState == DRMContentState.OPEN_AND_DOWNLOADING) {
                        contentState = DRMContentState.DOWNLOADING;
                    } else {
                        contentState = DRMContentState.CLOSED;
                    }
                } else {
                    contentState = DRMContentState.CLOSED;
                }
            } finally {
                sessionLock.unlock();
            }
        }
    }

    /**
     * Mirrors acquireHandle: cleartext content never counted a handle, so nothing is decremented.
     * When the last handle goes, every header is unbound, and the count going below zero fails
     * through DrmRuntimeInit.require.
     */
    private void releaseHandle() {
        if (drmScheme != DRMScheme.CLEARTEXT) {
            acquireLock();
            try {
                openHandles--;
                DrmRuntimeInit.require(openHandles >= 0);
                if (openHandles == 0) {
                    unbindHeaders(headerInfos);
                }
            } finally {
                sessionLock.unlock();
            }
        }
    }

    @Override
    public final void release() {
        acquireLock();
        try {
            if (contentState == DRMContentState.RELEASED) {
                DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "Already released, will not do so again");
                return;
            }
            // Set before callbacks run, so a callback that reads the state sees RELEASING.
            contentState = DRMContentState.RELEASING;

            for (ContentSessionCallback sessionCallback : sessionCallbacks) {
                sessionCallback.onSessionRelease();
            }
            // Emptied after notification so a later release cannot notify the same callbacks
            // twice.
            sessionCallbacks.clear();

            // Only cancels when online and an identifier exists; offline preparation never
            // produces one.
            if (downloadAndPlay && !DRMAgentRuntime.offline && downloadAndPlayIdentifier != null) {
                DownloadManagerImpl downloadManager = (DownloadManagerImpl) agent.getDownloadManager();
                downloadManager.cancelDownload(downloadAndPlayIdentifier);
            }

            // Cleartext content on an external player holds no bound headers, so its MP4 manifest
            // is freed here, right before the early return that follows.
            if (nativePlayer == null && mp4Manifest != null && drmScheme == DRMScheme.CLEARTEXT && !PlayerType.isNativePlayer(playerType)) {
                // this is not opened with a native player
                MP4NativeBridge.releaseManifest(mp4Manifest);
            }

            // Cleartext on an external player stops here, since acquireHandle never bound native
            // handles for it.
            if (drmScheme == DRMScheme.CLEARTEXT && !PlayerType.isNativePlayer(playerType)) {
                return;
            }

            // Headerless sessions hold a key extension session keyed by sessionId, and it is
            // released here.
            if (headerless && keyExtensionManager != null) {
                keyExtensionManager.releaseSession(sessionId);
            }

            // Stopped before being destroyed, then set to null, so a later ensureNativePlayer
            // would build a new player.
            if (nativePlayer != null) {
                nativePlayer.stop();
                nativePlayer.destroy();
                nativePlayer = null;
            }

            if (subtitleManager != null) {
                subtitleManager.stop();
            }

            // A media player still referenced here usually means retrieveMediaPlayer was called
            // without a matching release, so a loud warning is logged; the teardown continues
            // regardless.
            if (mediaPlayer != null) {
                DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "#####################################################################################################", new Object[0]);
                DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "WARNING, YOU ARE RELEASING THE DRMCONTENT INSTANCE WITH A VALID REFERENCE TO A MEDIAPLAYER INSTANCE!", new Object[0]);
                DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "DID YOU FORGET TO RELEASE THE MEDIAPLAYER FIRST?", new Object[0]);
                DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "DID YOU RETRIEVE MORE THAN 1 MEDIA PLAYER INSTANCE?", new Object[0]);
                DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "#####################################################################################################", new Object[0]);
            }

            // Cached segments are removed only when the CLEAR_ON_RELEASE setting is on. The HLS
            // playlist clears itself, while the Smooth manifest entry is deleted from CacheStore
            // under a key derived from its cache URL.
            if ((Boolean)NativeSettings.get(NativeSettings.Key.Cache.CLEAR_ON_RELEASE)) {
                if (hlsPlaylist != null && hlsPlaylist.isCached()) {
                    hlsPlaylist.clearCache();
                }
                if (smoothManifest != null && smoothManifest.isCached()) {
                    CacheStore.delete(SmoothManifest.toCacheKey(smoothManifest.getCacheUrl()));
                }
            }

            // More than one outstanding handle means some acquireHandle calls had no matching
            // release, so a warning gives the count.
            if (openHandles > 1) {
                DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "#####################################################################################################", new Object[0]);
                DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "WARNING, YOU ARE RELEASING DRMCONTENT WITH %d HANDLES REMAINING", openHandles);
                DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "THIS IS NOT IDEAL", new Object[0]);
                DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "#####################################################################################################", new Object[0]);
            }

            // At most one handle may still be counted here. The headers are then unbound directly
            // instead of through releaseHandle.
            DrmRuntimeInit.require(openHandles <= 1);
            unbindHeaders(headerInfos);

            // Reached only when the cleartext branch above was skipped, so the MP4 manifest is
            // freed once on every path.
            if (mp4Manifest != null) {
                MP4NativeBridge.releaseManifest(mp4Manifest);
            }

            // Cleared so a proxied native player must be opened again before resolveContentUri can
            // return a URI.
            nativeUri = null;

            // Called here and before every rights query.
            DRMAgentNativeBridge.systemShakedown();
            contentState = DRMContentState.RELEASED;

            // Logged last, keyed by sessionId; qosManager must have been set.
            qosManager.logPlaybackStatistics(sessionId);
        } finally {
            sessionLock.unlock();
        }
    }

    /**
     * Unbinds all the header infos in the passed in list and uninitializes the native handle
     * they were bound to.
     *
     * @param list - header info list to be unbound.
     */
    private void unbindHeaders(List<DRMHeaderInfo> list) {
        // Each bound entry unbinds every entry in the list that shares its native handle, so later
        // iterations find those unbound. This gives one nativeUninitialize per distinct handle,
        // which releases headers that acquireHandle bound to a shared handle in one step.
        for (DRMHeaderInfo current : list) {
            if (current.isBound()) {
                final long nativeHandlePointer = current.getNativeHandlePointer();
                final String key = current.keyId;
                for (DRMHeaderInfo delete : list) {
                    if (delete.isBound() && delete.getNativeHandlePointer() == nativeHandlePointer) {
                        delete.unbind();
                    }
                }
                // Decremented once per distinct native handle, matching the single increment made
                // when acquireHandle or initializeHeader created that handle.
                int counter = handleCounter.decrementAndGet();
                nativeUninitialize(agent.getNativeHandle(), nativeHandlePointer);
            }
        }
    }

    @Override
    public final String retrieveChallenge(DRMScheme forceScheme) {
        return retrieveChallenge(forceScheme, null);
    }

    /**
     * Only PlayReady content can generate a challenge, and forceScheme must be null or PLAYREADY.
     * With a license handler only Smooth Streaming produces one, so other formats end with a null
     * result and an exception. Every exception, including the scheme checks above, is rewrapped as
     * ENTITLEMENT_PREPARATION_ERROR.
     */
    public final String retrieveChallenge(DRMScheme forceScheme, final String keyExtensions) {
        byte[] result = null;

        acquireHandle(true);
        try {
            if (getDRMScheme() != DRMScheme.PLAYREADY) {
                throw new DRMAgentException(getDRMScheme() + " does not support challenge generation", DRMError.INVALID_STATE);
            }
            if (forceScheme != null && forceScheme != DRMScheme.PLAYREADY) {
                throw new DRMAgentException("Can not force '" + forceScheme + "' for content", DRMError.UNEXPECTED_CONTENT_ERROR);
            }

            if (DRMAgentRuntime.isDebugEnabled()) {
                DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "Generating challenge for: " + forceScheme);
                DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "Custom data: " + keyExtensions);
            }

            if (licenseHandler != null) {
                if (drmContentFormat == DRMContentFormat.SMOOTH_STREAMING) {
                    String contentId = getMetaData(DRMMetaData.CONTENT_ID);
                    result = licenseHandler.generateChallenge(contentId, smoothManifest.getLicenseUrl(), getContentType());
                }
            } else {
                // The native challenge takes the key extensions as custom data with scheme flag 1.
                // The returned bytes are decoded with the platform default charset.
                result = nativeGenerateLicenseChallenge(agent.getNativeHandle(), getNativeHandle(), keyExtensions, 1);
            }

            if (result == null) {
                throw new DRMAgentException("Generating challenge failed", DRMError.ENTITLEMENT_PREPARATION_ERROR);
            } else {
                return new String(result);
            }
        } catch (Exception e) {
            throw new DRMAgentException("Generating challenge failed: " + e.getMessage(), DRMError.ENTITLEMENT_PREPARATION_ERROR, e);
        } finally {
            releaseHandle();
        }
    }

    @Override
    public final boolean isDownloadAndPlay() {
        return downloadAndPlay;
    }

    @Override
    public final DRMCacheInfo getDRMCacheInfo() {
        // The cache location is derived from the content URI string. Null is returned when nothing
        // is cached at that path.
        String cachePath = CacheStore.getCachePath(contentUri.toString());
        if (CacheStore.exists(cachePath)) {
            return CacheStore.readCacheInfo(cachePath);
        } else {
            return null;
        }
    }

    @Override
    public final boolean hasCachedData () {
        String cachePath = CacheStore.getCachePath(contentUri.toString());
        return CacheStore.exists(cachePath);
    }

    public final boolean performCacheIntegrityCheck(boolean silent) {
        String cachePath = CacheStore.getCachePath(contentUri.toString());
        return CacheStore.checkIntegrity(cachePath, silent);
    }

    /**
     * Clears each manifest's own cache, then deletes the CacheStore entry for the content URI; it
     * always returns true.
     */
    public final boolean clearCachedData() {
        if (hlsPlaylist != null) {
            hlsPlaylist.clearCache();
        }
        if (smoothManifest != null) {
            smoothManifest.clearCachedData();
        }
        if (mp4Manifest != null) {
            mp4Manifest.clearCachedData();
        }

        CacheStore.delete(CacheStore.getCachePath(contentUri.toString()));
        return true;
    }

    @Override
    public final UUID enableDownloadAndPlay(DownloadAndPlayRequest downloadAndPlayRequest) throws DRMAgentException {
        DRMAgentRuntime.checkNotNull("downloadAndPlayRequest", downloadAndPlayRequest);

        if (downloadAndPlay) {
            throw new DRMAgentException("'Download & Play' is already initialized for this content", DRMError.INVALID_STATE);
        }

        // Only these player types can run download-and-play; any other playerType fails with
        // NOT_SUPPORTED.
        PlayerType[] supportedPlayers = new PlayerType[] {
              PlayerType.ANDROID_NATIVE
            , PlayerType.NXP_LIFEVIBES
            , PlayerType.NEXPLAYER
            , PlayerType.EXOPLAYER
        };

        boolean recognizedPlayB = false;
        for (PlayerType nextPlayerType : supportedPlayers) {
            if (nextPlayerType == playerType) {
                recognizedPlayB = true;
                break;
            }
        }

        if (!recognizedPlayB) {
            throw new DRMAgentException("Player does not support this mode (" + playerType + ")", DRMError.NOT_SUPPORTED);
        }

        // Asks the native layer to verify download support for the format ordinal before any
        // format checks here.
        nativeVerifyDownloadFeature(agent.getNativeHandle(), drmContentFormat.ordinal());
        // Native players accept HLS, Smooth Streaming, PIFF, CFF and DASH. External players accept
        // only HLS and Smooth Streaming.
        if (PlayerType.isNativePlayer(playerType)) {
            switch (drmContentFormat) {
                case HTTP_LIVE_STREAMING:
                case SMOOTH_STREAMING:
                case PIFF:
                case CFF:
                case MPEG_DASH:
                    break; //supported
                default:
                    throw new DRMAgentException("Unsupported DRM content format: " + drmContentFormat, DRMError.NOT_SUPPORTED);
            }
        } else {
            switch (drmContentFormat) {
                case HTTP_LIVE_STREAMING:
                case SMOOTH_STREAMING:
                    break; //supported
                default:
                    throw new DRMAgentException("Unsupported DRM content format: " + drmContentFormat, DRMError.NOT_SUPPORTED);
            }
        }

        // Adaptive formats must not be live, and checking that may create the native player
        // through isLive. PIFF and CFF are progressive files, so liveness is not checked.
        switch (drmContentFormat) {
            case HTTP_LIVE_STREAMING:
            case SMOOTH_STREAMING:
            case MPEG_DASH:
                if (isLive()) {
                    throw new DRMAgentException("'Download & Play' is not supported for live streams", DRMError.NOT_SUPPORTED);
                }
                break;
            case PIFF:
            case CFF:
                break;
            default:
                throw new DRMAgentException("'Download & Play' is only supported for HTTP_LIVE_STREAMING, SMOOTH_STREAMING, MPEG_DASH and progressively downloaded PIFF/CFF content", DRMError.NOT_SUPPORTED);
        }

        // Only remote URIs can be downloaded; local content is rejected.
        if (!DRMAgentRuntime.isRemoteUri(contentUri)) {
            throw new DRMAgentException("'Download & Play' is not supported for local streams", DRMError.NOT_SUPPORTED);
        }

        // Does not require protection, so cleartext content can also use download-and-play. The
        // handle is released in the outer finally.
        acquireHandle(false);
        try {
            //create a copy of the request (list in request is mutable)
            DownloadAndPlayRequest request = new DownloadAndPlayRequest();

            request.audioQualityLevel = downloadAndPlayRequest.audioQualityLevel;

            List<AudioTrack> audioTracks = new ArrayList<AudioTrack>();

            // An empty list resolves to the current track. A lone default-track marker resolves to
            // the first available track, and a lone single-track marker is kept as the marker. Any
            // other list is copied as given.
            if (downloadAndPlayRequest.audioTracks.isEmpty()) {
                audioTracks.add(getAudioTrack());
            } else if (downloadAndPlayRequest.audioTracks.size() == 1 && downloadAndPlayRequest.audioTracks.get(0).equals(DRMContent.defaultAudioTrack)) {
                // add & get the default
                audioTracks.add(getAudioTracks().get(0));
            } else if (downloadAndPlayRequest.audioTracks.size() == 1 && downloadAndPlayRequest.audioTracks.get(0).equals(DRMContent.singleAudioTrack)) {
                audioTracks.add(downloadAndPlayRequest.audioTracks.get(0));
            } else {
                audioTracks.addAll(downloadAndPlayRequest.audioTracks);
            }

            request.audioTracks = audioTracks;

            request.videoQualityLevel = downloadAndPlayRequest.videoQualityLevel;
            // The subtitle list is shared with the caller's request, and it must be non-null
            // because its size is compared when cached data exists.
            request.subtitleTracks = downloadAndPlayRequest.subtitleTracks;

            if ((getDRMContentFormat() == DRMContentFormat.SMOOTH_STREAMING
                    || getDRMContentFormat() == DRMContentFormat.HTTP_LIVE_STREAMING
                    || getDRMContentFormat() == DRMContentFormat.MPEG_DASH)) {
                // retrieve the video quality levels from the content
                List<VideoQualityLevel> videoQualityLevels = getVideoQualityLevels();

                // validate if the video quality level is valid
                // use the default if none specified
                VideoQualityLevel videoQualityLevel = request.videoQualityLevel;
                // A missing or unknown level resolves to the first available level. If the content
                // has no levels it stays null, and enabling fails below with
                // MEDIA_NO_STREAMS_AVAILABLE.
                if (videoQualityLevel == null || VideoQualityLevelHelper.isSameQualityLevel(videoQualityLevel, DRMContent.unknownVideoQualityLevel)) {
                    videoQualityLevels = getVideoQualityLevels();
                    videoQualityLevel = videoQualityLevels.isEmpty() ? null : videoQualityLevels.get(0);

                    if (videoQualityLevel == null) {
                        DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "No default videoQualityLevel found.");
                    } else {
                        DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "Using the default videoQualityLevel %d.", videoQualityLevel.bitRate);
                    }
                } else if (VideoQualityLevelHelper.isSameQualityLevel(videoQualityLevel, DRMContent.audioOnlyVideoQualityLevel)) {
                    // The audio-only marker is accepted for every adaptive format except HLS.
                    if (drmContentFormat == DRMContentFormat.HTTP_LIVE_STREAMING) {
                        throw new DRMAgentException("Can not request the audio-only track for HTTP Live Streaming", DRMError.INVALID_PARAMETER);
                    }
                } else {
                    // Any other requested level must match one of the content's levels as judged
                    // by VideoQualityLevelHelper.
                    boolean isValidBitrate = false;
                    for (VideoQualityLevel level : videoQualityLevels) {
                        if (VideoQualityLevelHelper.isSameQualityLevel(level, videoQualityLevel)) {
                            isValidBitrate = true;
                            break;
                        }
                    }

                    if (!isValidBitrate) {
                        throw new DRMAgentException("Requested video quality level is not a valid quality level for the content", DRMError.INVALID_PARAMETER);
                    }
                }

                request.videoQualityLevel = videoQualityLevel;

                // Earlier downloaded data must match this request. The video level must equal the
                // cached one unless audio-only is requested, and the audio and subtitle tracks
                // must match as sets.
                if (this.hasCachedData()) {
                    DRMCacheInfo cacheInfo = getDRMCacheInfo();
                    VideoQualityLevel cachedVideoQualityLevel = cacheInfo.getCachedVideoQualityLevel();

                    DRMAgentRuntime.logDebug("DRMContent", "Cached data found: video quality level: %s audio tracks: %s subtitle tracks: %s", cachedVideoQualityLevel, cacheInfo.getCachedAudioTracks(), cacheInfo.getCachedSubtitleTracks());

                    if (!VideoQualityLevelHelper.isSameQualityLevel(cachedVideoQualityLevel, videoQualityLevel) && !VideoQualityLevelHelper.isSameQualityLevel(videoQualityLevel, DRMContent.audioOnlyVideoQualityLevel)) {

                        //only the video bitrates are compared, we error out if these two do not match.
                        String msg = "The requested video quality level " + videoQualityLevel.bitRate + " does not match the cached data video quality level " + cachedVideoQualityLevel.bitRate + ". Please remove the cached files and restart the download";
                        throw new DRMAgentException(msg, DRMError.CONTENT_DOWNLOAD_PLAY_BITRATE_MISMATCH);
                    }

                    //Validate that the audio tracks retrieved are as expected from the tracks submitted
                    List<AudioTrack> cachedAudioTracks = new ArrayList<AudioTrack>(cacheInfo.getCachedAudioTracks());

                    // Sizes are compared first, then each cached track is removed when some
                    // requested track matches it. For example, cached [en, fr] against requested
                    // [en, de] leaves [fr] and fails.
                    if (cachedAudioTracks.size() != request.audioTracks.size()) {
                        DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "Error while validating downloaded versus requested audio tracks - there is a mismatch in number of tracks: " + cachedAudioTracks.size() + " vs " + request.audioTracks.size());
                        throw new DRMAgentException("Mismatch in the number of audio tracks: " + cachedAudioTracks.size() + " vs " + request.audioTracks.size(), DRMError.CONTENT_DOWNLOAD_PLAY_TRACKS_SIZE_MISMATCH);
                    }

                    // Remove all the matching tracks; an empty list means the cached and requested tracks match.
                    // Works on a copy because elements cannot be removed while doing a for each.
                    for (Iterator<AudioTrack> i = cachedAudioTracks.iterator(); i.hasNext(); ) {
                        AudioTrack audioTrack = i.next();
                        for (AudioTrack requestAudioTrack : request.audioTracks) {
                            if (AudioTrackHelper.isSameAudioTrack(requestAudioTrack, audioTrack)) {
                                i.remove();
                                break;
                            }
                        }
                    }

                    if (cachedAudioTracks.isEmpty() == false) {
                        DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "Error while validating downloaded versus requested audio tracks");
                        DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "  Cached Audio Tracks:      " + cacheInfo.getCachedAudioTracks());
                        DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "  Requested Audio Tracks:   " + request.audioTracks);
                        DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "  Difference:               " + cachedAudioTracks);
                        throw new DRMAgentException("Previously cached audio tracks does not match currently requested list of audio tracks: " + cachedAudioTracks, DRMError.CONTENT_DOWNLOAD_PLAY_TRACKS_SIZE_MISMATCH);
                    }

                    List<SubtitleTrack> cachedSubtitleTracks = new ArrayList<SubtitleTrack>(cacheInfo.getCachedSubtitleTracks());
                    // The same count-then-remove check as for audio. For example, cached [en]
                    // against requested [de] passes the size check, keeps [en] and fails with
                    // CONTENT_DOWNLOAD_PLAY_SUBTITLE_TRACK_MISMATCH.
                    if (cachedSubtitleTracks.size() != request.subtitleTracks.size()) {
                        DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "Error while validating downloaded versus requested subtitle tracks - there is a mismatch in number of tracks: " + cachedSubtitleTracks.size() + " vs " + request.subtitleTracks.size());
                        throw new DRMAgentException("Mismatch in the number of subtitle tracks: " + cachedSubtitleTracks.size() + " vs " + request.subtitleTracks.size(), DRMError.CONTENT_DOWNLOAD_PLAY_TRACKS_SIZE_MISMATCH);
                    }

                    // The final result should be an empty list of cached subtitles, ensuring a match between cached subtitles and requested ones.
                    // Works on a copy because elements cannot be removed while doing a for each.
                    for (Iterator<SubtitleTrack> i = cachedSubtitleTracks.iterator(); i.hasNext(); ) {
                        SubtitleTrack subtitleTrack = i.next();
                        for (SubtitleTrack requestSubtitleTrack : request.subtitleTracks) {
                            if (SubtitleTrackHelper.isSameSubtitleTrack(requestSubtitleTrack, subtitleTrack)) {
                                i.remove();
                                break;
                            }
                        }
                    }

                    if (cachedSubtitleTracks.isEmpty() == false) {
                        DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "Error while validating downloaded versus requested subtitle tracks");
                        DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "  Cached Subtitle Tracks:      " + cacheInfo.getCachedSubtitleTracks());
                        DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "  Requested Subtitle Tracks:   " + request.subtitleTracks);
                        DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "  Difference:                  " + cachedSubtitleTracks);
                        throw new DRMAgentException("Previously cached subtitle tracks does not match currently requested list of subtitle tracks: " + cachedSubtitleTracks, DRMError.CONTENT_DOWNLOAD_PLAY_SUBTITLE_TRACK_MISMATCH);
                    }
                }

                if (videoQualityLevel == null) {
                    DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "Could not enable Download & Play: no video quality level found.");
                    throw new DRMAgentException("Could not enable Download & Play: no video quality level found.", DRMError.MEDIA_NO_STREAMS_AVAILABLE);
                } else {
                    DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "Enabling Download & Play with video quality level %d.", videoQualityLevel.bitRate);
                    // Pins playback to the one chosen level; setVideoQualityLevels still validates
                    // it and refuses if the content is already open.
                    setVideoQualityLevels(Collections.singletonList(videoQualityLevel));
                }
            }

            try {
                // Set before the player is created and configured, so ensureNativePlayer and
                // openNativeSession see download-and-play mode.
                downloadAndPlay = true;
                ensureNativePlayer();

                //set audio tracks on native player
                List<AudioTrack> audioTracksToSet = request.audioTracks;
                nativePlayer.setAudioTracks(audioTracksToSet);

                //set subtitles on native player
                List<SubtitleTrack> subtitleTracksToSet = request.subtitleTracks;
                nativePlayer.setSubtitleTracks(subtitleTracksToSet);

                // Called only after audio and subtitle tracks are applied, so the player is
                // finalized with the download selection.
                nativePlayer.finishSetup();

                if (!DRMAgentRuntime.offline) {
                    DownloadManagerImpl downloadManager = (DownloadManagerImpl) agent.getDownloadManager();
                    // The validated copy goes to the download manager together with a forwarder
                    // that relays native download events. The download itself only starts when the
                    // content is opened.
                    downloadAndPlayIdentifier = downloadManager.prepareDownload(request, this, new DownloadEventForwarder());
                }

                // Stores the caller's original request, which later debug logging in
                // openNativeSession reads.
                this.downloadAndPlayRequest = downloadAndPlayRequest;
            } catch (DRMAgentException dae) {
                //just pass by
                throw dae;
            } catch (Exception e) {
                throw new DRMAgentException("Error setting up content " + e.getMessage(), e);
            }

            // Null when offline, because no download was prepared.
            return downloadAndPlayIdentifier;
        } finally {
            releaseHandle();
        }
    }

    @Override
    public final MediaPlayer retrieveMediaPlayer(Context context) throws DRMAgentException {
        // Only native player types qualify. The order is session lock, then a handle, then
        // playerLock. An existing player is returned as is. Otherwise rights are checked and a
        // session is opened, and the player factory wraps the resulting URI. On failure the handle
        // taken here is given back.
        DRMAgentRuntime.checkRuntime();
        if (!PlayerType.isNativePlayer(playerType)) {
            throw new DRMAgentException("Not using media player: " + playerType, DRMError.INVALID_STATE);
        }


        acquireLock();

        try {
            acquireHandle(false);
            playerLock.lock();
            try {
                if (mediaPlayer != null) {
                    return mediaPlayer;
                } else {
                    acquireLicenseIfNeeded(null);

                    // The factory receives the URI from the finalized native session and this
                    // content, and returns the player that onMediaPlayerReleased later detaches.
                    mediaPlayer = (DelegatingMediaPlayer) MediaPlayerFactory.create(context, openNativeSession(true), this);
                    return mediaPlayer;
                }
            } catch (DRMAgentException dae) {
                releaseHandle();
                throw dae;
            } catch (Exception e) {
                releaseHandle();
                // Non-DRM exceptions are reported as MEDIA_PLAYER_PREPARATION_ERROR with their
                // message.
                throw new DRMAgentException("Error while initializing media player: " + e.getMessage(), DRMError.MEDIA_PLAYER_PREPARATION_ERROR);
            } finally {
                playerLock.unlock();
            }
        } finally {
            sessionLock.unlock();
        }
    }

    @Override
    public final MediaPlayer retrieveMediaPlayer(Context context, DRMLicenseAcquisitionHandler licenseAcquisitionHandler) throws DRMAgentException {
        // Same flow as the context-only variant, but license acquisition uses the given handler.
        // When that handler is null, the one from the agent configuration is used.
        DRMAgentRuntime.checkRuntime();

        if (!PlayerType.isNativePlayer(playerType)) {
            throw new DRMAgentException("Not using media player", DRMError.INVALID_STATE);
        }

        acquireLock();

        try {
            acquireHandle(false);
            playerLock.lock();
            try {
                if (mediaPlayer != null) {
                    return mediaPlayer;
                } else {
                    acquireLicenseIfNeeded(licenseAcquisitionHandler);

                    mediaPlayer = (DelegatingMediaPlayer) MediaPlayerFactory.create(context, openNativeSession(true), this);
                    return mediaPlayer;
                }
            } catch (DRMAgentException dae) {
                releaseHandle();
                throw dae;
            } catch (Exception e) {
                releaseHandle();
                throw new DRMAgentException("Error while initializing media player: " + e.getMessage(), DRMError.MEDIA_PLAYER_PREPARATION_ERROR);
            } finally {
                playerLock.unlock();
            }
        } finally {
            sessionLock.unlock();
        }
    }

    @Override
    public final URI open() {
        // Only for external players. Content that is already open returns its current URI without
        // taking another handle. Otherwise a protected handle is taken, so cleartext throws
        // INVALID_STATE, and rights are acquired if needed before the session opens.
        if (PlayerType.isNativePlayer(playerType)) {
            throw new DRMAgentException("Native player is in use, please use the DRMAgent#retrieveMediaPlayer(...) method instead", DRMError.INVALID_STATE);
        }

        switch (contentState) {
            case OPEN:
            case OPEN_AND_DOWNLOADING:
                return resolveContentUri();
            default:
                acquireHandle(true);
                try {
                    acquireLicenseIfNeeded(null);
                    // On success the handle stays counted until release, keeping the headers bound
                    // while the external player uses the content.
                    return openNativeSession(true);
                } catch (DRMAgentException dae) {
                    releaseHandle();
                    throw dae;
                } catch (Exception e) {
                    releaseHandle();
                    throw new DRMAgentException("Error while initializing media player: " + e.getMessage(), DRMError.MEDIA_PLAYER_PREPARATION_ERROR);
                }
        }
    }

    /**
     * @param finalize whether to complete opening the content and resolve its URI
     */
    private URI openNativeSession(boolean finalize) {
        DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "Opening content");

        if (DRMAgentRuntime.isDebugEnabled()) {
            DRMAgentNativeBridge.printVersionInfo(null);
            DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, " URI:                              %s", contentUri.toString());
            DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, " Format:                           %s", drmContentFormat.toString());
            DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, " DRM Scheme:                       %s", drmScheme.toString());

            DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, " Enabled Player:                   %s", playerType);
            DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, " Video Quality Level(s)");
            DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "     Available:                    %s", getVideoQualityLevels());
            DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "     Selected:                     %s", getSelectedVideoQualityLevels());
            DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, " Audio Track(s):                   %s", getAudioTracks());
            DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, " Subtitle Track(s):                %s", getSubtitleTracks());
            DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, " Download & Play:                  %s/%s", downloadAndPlay ? "Yes" : "No", DRMAgentRuntime.offline ? "Offline" : "Online");
            if (downloadAndPlay) {
                DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "     Video Quality Level:        %s", downloadAndPlayRequest.videoQualityLevel);
                DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "     Audio Track(s):             %s", downloadAndPlayRequest.audioTracks);
                DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "     Audio Quality Level:        %s", downloadAndPlayRequest.audioQualityLevel);
                DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "     Subtitle Track(s):          %s", downloadAndPlayRequest.subtitleTracks);
            }
            DRMAgentNativeBridge.printMiscellaneousInfo();
        }

        acquireLock();

        URI resolveContentUri = null;


        try {

            //very basic sanity checks on the input provided
            nativeValidateState(agent.getNativeHandle(), drmContentFormat.ordinal(), contentUri.toString(), playerType.ordinal(),isLive(),isProtected());

            // Starts the download prepared by enableDownloadAndPlay; nothing is started offline.
            if (downloadAndPlay && !DRMAgentRuntime.offline) {
                DownloadManagerImpl downloadManager = (DownloadManagerImpl) agent.getDownloadManager();
                downloadManager.startDownload(downloadAndPlayIdentifier);
            }

            // Native players are always created here. Finalizing opens the session and picks the
            // URI: the proxy's output file when proxied, the original content URI otherwise.
            if (PlayerType.isNativePlayer(playerType)) {
                ensureNativePlayer();
                nativePlayer.setProxyEnabled(PlayerType.isProxy(playerType));
                if (finalize) {
                    nativePlayer.openSession();
                    nativeUri = PlayerType.isProxy(playerType) ? nativePlayer.getOutputFile().toURI() : contentUri;
                }
            } else {
                // External players get every header, with format and scheme ordinals, the URI and
                // the session id, so sessionId must be set. Three native errors map to their own
                // messages, and any other failure includes the last native error code.
                if (finalize) {
                    int result = nativeSetContent(agent.getNativeHandle(), getNativeHandle(), headerInfos.toArray(new DRMHeaderInfo[headerInfos.size()]), drmContentFormat.ordinal(), drmScheme.ordinal(), contentUri.toString(), sessionId.toString(), downloadAndPlay);
                    DRMError error = NativeErrorMapper.fromNative(result);
                    switch (error) {
                        case SUCCESS:
                            break;
                        case PLAYER_VERIFICATION_FAILED:
                            throw new DRMAgentException("Player verification failed", error);
                        case NOT_SUPPORTED:
                            throw new DRMAgentException("Feature not supported", error);
                        case RAD_PARSE_ERROR:
                            throw new DRMAgentException("Error parsing RAD", error);
                        default:
                            int nativeError = DRMAgentNativeBridge.getLastError();
                            throw new DRMAgentException("Error while initializing player: " + result + "(" + nativeError + ")", error);
                    }
                }
            }

            //assume success, even if we only created the native player
            contentState = downloadAndPlay ? (finalize ? DRMContentState.OPEN_AND_DOWNLOADING : DRMContentState.DOWNLOADING) : DRMContentState.OPEN;

            // A non-finalized call stops after setting the state, without analytics or URI
            // resolution, and returns null.
            if (!finalize) {
                return null;
            }

            // Reported only for PlayReady when analytics is enabled and an analytics sink exists.
            // Agent parameters are added last and so can override the version and player type
            // entries.
            if (drmScheme == DRMScheme.PLAYREADY) {
                if (agent.isAnalyticsEnabled() && agent.getAnalytics() != null) {
                    Map<String, String> extraParams = new HashMap<String, String>();
                    extraParams.put("DAAND_version", AgentVersion.VERSION);
                    extraParams.put("Player_type", DRMAgentRuntime.getPlayerType().toString());
                    extraParams.putAll(agent.getAnalyticsParameters());
                    agent.getAnalytics().report(extraParams);
                }
            }

            resolveContentUri = resolveContentUri();
        } catch (NativeLayerException nle) {
            // Native layer failures are turned into DRMAgentException with the DRMError they
            // carry.
            throw new DRMAgentException("Error occurred while opening content", nle.getDRMError());
        } catch (DRMAgentException dae) {
            throw dae;
        } catch (Exception e) {
            // Other unexpected failures become UNEXPECTED_CONTENT_ERROR with the cause kept.
            throw new DRMAgentException("Error while opening content: " + e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, e);
        } finally {
            sessionLock.unlock();
        }

        return resolveContentUri;
    }

    private void ensureNativePlayer() throws Exception {
        // Creates the player at most once per instance, under the session lock, after validating
        // sessionId. Only HLS receives the buffer count, headerless flag and playlist, and
        // progressive MP4 takes no proxy flag. A malformed content URI fails inside toURL.
        acquireLock();

        try {
            if (nativePlayer == null) {
                NativeUuid.validate(sessionId);

                switch (drmContentFormat) {
                    case HTTP_LIVE_STREAMING:
                        nativePlayer = HlsNativePlayer.create(this, headerInfos, contentUri.toURL(), sessionId, bufferSize, bufferCount, headerless, hlsPlaylist, PlayerType.isProxy(playerType));
                        break;
                    case SMOOTH_STREAMING:
                        nativePlayer = SmoothNativePlayer.create(this, headerInfos, contentUri.toURL(), sessionId, bufferSize, smoothManifest, PlayerType.isProxy(playerType));
                        break;
                    case PIFF:
                    case CFF:
                        nativePlayer = Mp4NativePlayer.create(this, headerInfos, contentUri.toURL(), sessionId, bufferSize, mp4Manifest, PlayerType.isProxy(playerType));
                        break;
                    case MPEG_DASH:
                        nativePlayer = DashNativePlayer.create(this, headerInfos, contentUri.toURL(), sessionId, bufferSize, PlayerType.isProxy(playerType));
                        break;
                    case MP4:
                        nativePlayer = ProgressiveMp4Player.create(this, headerInfos, contentUri.toURL(), sessionId, bufferSize);
                        break;
                    default:
                        throw new DRMAgentException("Unsupported DRM content format when using native player: " + drmContentFormat, DRMError.NOT_SUPPORTED);
                }
            }
        } finally {
            sessionLock.unlock();
        }
    }

    @Override
    public final URI open(DRMLicenseAcquisitionHandler licenseAcquisitionHandler) {
        // Same as open() but uses the given license handler, and a native player here is reported
        // as NOT_SUPPORTED rather than INVALID_STATE.
        if (PlayerType.isNativePlayer(playerType)) {
            throw new DRMAgentException("Native player is in use, please use the DRMAgent#retrieveMediaPlayer(...) method instead", DRMError.NOT_SUPPORTED);
        }

        switch (contentState) {
            case OPEN:
            case OPEN_AND_DOWNLOADING:
                return resolveContentUri();
            default:
                acquireHandle(true);
                try {
                    acquireLicenseIfNeeded(licenseAcquisitionHandler);
                    return openNativeSession(true);
                } catch (DRMAgentException dae) {
                    releaseHandle();
                    throw dae;
                } catch (Exception e) {
                    releaseHandle();
                    throw new DRMAgentException("Error while initializing media player: " + e.getMessage(), DRMError.MEDIA_PLAYER_PREPARATION_ERROR);
                }
        }
    }

    /**
     * Cleartext content never needs a license. With a license handler, RIGHTS_ON_DEMAND triggers
     * acquisition. Any status other than VALID or RIGHTS_ON_DEMAND triggers it regardless of
     * handler. Each status read is a fresh native query through getDRMRights.
     */
    private void acquireLicenseIfNeeded(DRMLicenseAcquisitionHandler licenseAcquisitionHandler) {
        boolean needsLa = false;

        if (isProtected()) {
            if (getDRMRights().getRightsType() == DRMRights.DRMRightsType.RIGHTS_ON_DEMAND && licenseHandler != null) {
                needsLa = true;
            } else if (getDRMRights().getRightsType() != DRMRights.DRMRightsType.VALID && getDRMRights().getRightsType() != DRMRights.DRMRightsType.RIGHTS_ON_DEMAND) {
                needsLa = true;
            }
        }

        if (needsLa) {
            // Uses the global agent instance rather than this.agent. The request runs
            // synchronously, so the rights can be checked again right after it returns.
            DRMAgent agent = DRMAgent.DRMAgentFactory.getInstance();
            DRMLicenseAcquisitionHandler theLaHandler = (licenseAcquisitionHandler != null ? licenseAcquisitionHandler : agent.getDRMAgentConfiguration().getLicenseAcquisitionHandler());
            if (theLaHandler != null) {
                AcquireLicenseRequest laRequest = new AcquireLicenseRequest(this, theLaHandler);
                laRequest.disableAsync();
                if (customData != null) {
                    laRequest.setCustomData(customData);
                }
                agent.acquireLicense(laRequest);
                // Anything but VALID after acquisition fails, including RIGHTS_ON_DEMAND.
                if (getDRMRights().getRightsType() != DRMRights.DRMRightsType.VALID) {
                    throw new DRMAgentException("No rights exists, even after license acquisition", DRMError.INVALID_STATE);
                }
            } else { //if we know we need a la and there is no la handler set throw this
                // Acquisition was needed, but neither the argument nor the configuration supplied
                // a handler.
                throw new DRMAgentException("No rights exists and there is no DRMLicenseAcquisitioHandler available", DRMError.INVALID_STATE);
            }
        }
    }

    /**
     * A license handler deletes rights by content id. Otherwise each header's native handle is
     * asked to delete its rights. The cached rights are dropped so the next query reads fresh
     * state.
     */
    public final void deleteRights() {
        acquireHandle(true);
        try {
            if (licenseHandler != null) {
                String contentId = getMetaData(DRMMetaData.CONTENT_ID);
                licenseHandler.deleteRights(contentId);
            } else {
                for (DRMHeaderInfo current : headerInfos) {
                    nativeDeleteRights(agent.getNativeHandle(), current.getNativeHandlePointer());
                }
            }
            cachedRights = null;
        } finally {
            releaseHandle();
        }
    }

    /**
     * Adaptive and fragmented MP4 formats ask the native player, creating it if needed. Every
     * other format reports the default track.
     */
    public final AudioTrack getAudioTrack() {
        acquireHandle(false);

        try {
            switch (drmContentFormat) {
                case HTTP_LIVE_STREAMING:
                case SMOOTH_STREAMING:
                case PIFF:
                case CFF:
                case MPEG_DASH:
                    ensureNativePlayer();
                    return nativePlayer.getAudioTrack();
                default:
                    return defaultAudioTrack;
            }
        } catch (DRMAgentException de) {
            throw de;
        } catch (Exception e) {
            DRMAgentRuntime.logError(DRM_CONTENT_TAG, "Error while setting up audio track: " + e.getMessage(), e);
            throw new DRMAgentException("Error while setting up audio track: " + e.getMessage(), e);
        } finally {
            releaseHandle();
        }
    }

    public final void setAudioTrack(AudioTrack audioTrack) {
        // Passes the default quality level, which the two-argument variant replaces with the
        // track's first level.
        setAudioTrack(audioTrack, defaultAudioQualityLevel);
    }

    public final void setAudioTrack(AudioTrack audioTrack, AudioQualityLevel audioQualityLevel) {
        DRMAgentRuntime.checkNotNull("audioTrack", audioTrack);
        DRMAgentRuntime.checkNotNull("audioQualityLevel", audioQualityLevel);

        // The single-track marker stands for the only track and cannot be selected directly.
        if (audioTrack.equals(singleAudioTrack)) {
            throw new DRMAgentException("Can not use DRMContent#SINGLE_AUDIO_TRACK", DRMError.INVALID_PARAMETER);
        }

        acquireHandle(false);
        try {
            // Compared by reference, so only the default-level instance itself is replaced by the
            // track's first level. A track with no levels keeps the default.
            if (audioQualityLevel == defaultAudioQualityLevel) {
                audioQualityLevel = audioTrack.getAudioQualityLevels().size() > 0 ? audioTrack.getAudioQualityLevels().get(0) : audioQualityLevel;
            }

            switch (drmContentFormat) {
                case HTTP_LIVE_STREAMING:
                case SMOOTH_STREAMING:
                case PIFF:
                case CFF:
                case MPEG_DASH:
                    ensureNativePlayer();
                    nativePlayer.setAudioTrack(audioTrack, audioQualityLevel);
                    break;
                // Formats without track selection return quietly; the finally block still releases
                // the handle.
                default:
                    return;
            }
        } catch (DRMAgentException de) {
            throw de;
        } catch (Exception e) {
            DRMAgentRuntime.logError(DRM_CONTENT_TAG, "Error while setting up audio track: " + e.getMessage(), e);
            throw new DRMAgentException("Error while setting up audio track: " + e.getMessage(), e);
        } finally {
            releaseHandle();
        }
    }

    @Override
    public final List<AudioTrack> getAudioTracks() {
        acquireHandle(false);

        try {
            switch (drmContentFormat) {
                case HTTP_LIVE_STREAMING:
                case SMOOTH_STREAMING:
                case PIFF:
                case CFF:
                case MPEG_DASH:
                    ensureNativePlayer();
                    return new ArrayList<AudioTrack>(nativePlayer.getAudioTracks());
                default:
                    return Arrays.asList(singleAudioTrack);
            }
        } catch (DRMAgentException de) {
            throw de;
        } catch (Exception e) {
            DRMAgentRuntime.logError(DRM_CONTENT_TAG, "Error while retrieving audio tracks: " + e.getMessage(), e);
            throw new DRMAgentException("Error while retrieving audio tracks: " + e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, e);
        } finally {
            releaseHandle();
        }
    }

    /**
     * Formats without a native player report the default audio quality level.
     */
    public final AudioQualityLevel getAudioQualityLevel() {
        acquireHandle(false);

        try {
            switch (drmContentFormat) {
                case HTTP_LIVE_STREAMING:
                case SMOOTH_STREAMING:
                case PIFF:
                case CFF:
                case MPEG_DASH:
                    ensureNativePlayer();
                    return nativePlayer.getAudioQualityLevel();
                default:
                    return defaultAudioQualityLevel;
            }
        } catch (DRMAgentException de) {
            throw de;
        } catch (Exception e) {
            DRMAgentRuntime.logError(DRM_CONTENT_TAG, "Error while retrieving audio quality level: " + e.getMessage(), e);
            throw new DRMAgentException("Error while retrieving audio quality level: " + e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, e);
        } finally {
            releaseHandle();
        }
    }

    /**
     * Waits up to 30 seconds for the shared session lock. A timeout or an interrupt becomes
     * INVALID_STATE instead of blocking forever.
     */
    private static void acquireLock() {
        try {
            if (sessionLock.tryLock(30000L, TimeUnit.MILLISECONDS)) {
                return;
            }

            throw new DRMAgentException("Could not acquire lock after 30 seconds of waiting", DRMError.INVALID_STATE);
        } catch (InterruptedException ie) {
            DRMAgentRuntime.logError(DRM_CONTENT_TAG, "Error while getting lock!", ie);
            throw new DRMAgentException("Error while acquiring lock, interrupted", DRMError.INVALID_STATE);
        }
    }

    /**
     * Sideloaded subtitle tracks take priority over tracks from the stream; otherwise the native
     * player is asked. Formats outside the list report the "none" track.
     */
    public final SubtitleTrack getSubtitleTrack() {
        acquireHandle(false);

        try {
            switch (drmContentFormat) {
                case HTTP_LIVE_STREAMING:
                case SMOOTH_STREAMING:
                case PIFF:
                case CFF:
                case MPEG_DASH:
                case MP4:
                    ensureSideloadedSubtitles();
                    if (sideloadedSubtitleManager.hasSideloadedSubtitleTracks()) {
                        return sideloadedSubtitleManager.getSubtitleTrack();
                    } else {
                        ensureNativePlayer();
                        return nativePlayer.getSubtitleTrack();
                    }
                default:
                    return noneSubtitleTrack;
            }
        } catch (DRMAgentException dae) {
            throw dae;
        } catch (Exception e) {
            DRMAgentRuntime.logError(DRM_CONTENT_TAG, "Error while getting selected subtitle track: " + e.getMessage(), e);
            throw new DRMAgentException("Error while getting selected subtitle track: " + e.getMessage(), e);
        } finally {
            releaseHandle();
        }
    }

    /**
     * Tracks active in the subtitle manager win over the native player's tracks, and both results
     * are copied.
     */
    public final List<SubtitleTrack> getSubtitleTracks() {
        acquireHandle(false);

        try {
            switch (drmContentFormat) {
                case HTTP_LIVE_STREAMING:
                case SMOOTH_STREAMING:
                case PIFF:
                case CFF:
                case MPEG_DASH:
                case MP4:
                    ensureSubtitleManager();
                    if (subtitleManager.hasActiveTrack()) {
                        return new ArrayList<SubtitleTrack>(subtitleManager.getActiveTracks());
                    } else {
                        ensureNativePlayer();
                        return new ArrayList<SubtitleTrack>(nativePlayer.getSubtitleTracks());
                    }
                default:
                    return Collections.emptyList();
            }
        } catch (DRMAgentException dae) {
            throw dae;
        } catch (Exception e) {
            DRMAgentRuntime.logError(DRM_CONTENT_TAG, "Error while getting subtitle tracks: " + e.getMessage(), e);
            throw new DRMAgentException("Error while getting subtitle tracks: " + e.getMessage(), e);
        } finally {
            releaseHandle();
        }
    }

    /**
     * The track goes to the sideloaded manager when it has tracks, and to the native player
     * otherwise. Any real selection then resets and restarts the subtitle manager with this
     * content as its source, while the "none" track stops it. Every failure, DRM ones included, is
     * rewrapped.
     */
    public final void setSubtitleTrack(SubtitleTrack subtitleTrack) {
        acquireHandle(false);

        try {
            switch (drmContentFormat) {
                case HTTP_LIVE_STREAMING:
                case SMOOTH_STREAMING:
                case PIFF:
                case CFF:
                case MPEG_DASH:
                case MP4:
                    ensureSideloadedSubtitles();
                    if (sideloadedSubtitleManager.hasSideloadedSubtitleTracks()) {
                        sideloadedSubtitleManager.setSubtitleTrack(subtitleTrack);
                    } else {
                        ensureNativePlayer();
                        nativePlayer.setSubtitleTrack(subtitleTrack);
                        // For this player type only, a seek to the current position is issued
                        // while playing after the native track changes.
                        if (playerType == PlayerType.NXP_LIFEVIBES && mediaPlayer.isPlaying()) {
                            // seek to the current position while playing
                            mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        }
                    }
                    // Compared by reference with the "none" track instance.
                    if (subtitleTrack != noneSubtitleTrack) {
                        ensureSubtitleManager();
                        subtitleManager.reset();
                        if (subtitlePlayer == null) {
                            subtitlePlayer = new SubtitleManager.SubtitlePlayer() {
                                @Override
                                public SubtitleTrack getCurrentTrack() {
                                    // Each call re-enters getSubtitleTrack, which takes and
                                    // releases a handle.
                                    return DRMContentImpl.this.getSubtitleTrack();
                                }

                                @Override
                                public long getPosition() {
                                    // Uses currentPlaybackPosition, so the position is 0 when no
                                    // player is playing or playerLock is not free within 5
                                    // seconds.
                                    return DRMContentImpl.this.currentPlaybackPosition();
                                }

                                @Override
                                public void showSubtitle(Subtitle subtitle) {
                                    // Subtitles produced before a media player exists, or after it
                                    // is detached, are dropped.
                                    if (DRMContentImpl.this.mediaPlayer != null) {
                                        mediaPlayer.subtitleAvailable(subtitle);
                                    }
                                }
                            };
                        }
                        subtitleManager.setSource(subtitlePlayer);
                        subtitleManager.start();
                    } else {
                        // Stopped only if a manager was ever created.
                        if (subtitleManager != null) {
                            subtitleManager.stop();
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            DRMAgentRuntime.logError(DRM_CONTENT_TAG, "Error while setting up subtitle track: " + e.getMessage(), e);
            throw new DRMAgentException("Error while setting up subtitle track: " + e.getMessage(), e);
        } finally {
            releaseHandle();
        }
    }

    public final void enableCloseCaptions() {
        closeCaptionsEnabled = true;
    }

    private void ensureSubtitleManager() {
        if (subtitleManager == null) {
            subtitleManager = new SubtitleManager();
        }
    }

    /**
     * The sideloaded manager is built on the shared subtitle manager, which is created first if
     * needed.
     */
    private void ensureSideloadedSubtitles() {
        if (sideloadedSubtitleManager == null) {
            ensureSubtitleManager();

            sideloadedSubtitleManager = new SideloadedSubtitleManagerImpl(subtitleManager);
        }
    }

    public final SideloadedSubtitleManager getSideloadedSubtitleManager() {
        // Not available with this player type; every other type gets the lazily created manager.
        if (playerType == PlayerType.NEXPLAYER) {
            throw new DRMAgentException("Nexstreaming player in use, not possible to retrieve SideloadedSubtitleManager", DRMError.NOT_SUPPORTED);
        }
        ensureSideloadedSubtitles();
        return sideloadedSubtitleManager;
    }

    public final void setQosManager(QOSManagerImpl qosManager) {
        this.qosManager = qosManager;
    }

    @Override
    public final String toString() {
        return "DRMContentImpl{" +
                "mDRMContentFormat=" + drmContentFormat +
                ", mDRMScheme=" + drmScheme +
                ", mUri=" + contentUri +
                ", mUUID=" + sessionId +
                "} " + super.toString();
    }

    @Override
    public final boolean equals(Object o) {
        // Equality uses format, scheme, session id and URI; headers, state and players are
        // ignored, and hashCode uses the same four fields.
        if (this == o) return true;
        if (!(o instanceof DRMContentImpl)) return false;

        DRMContentImpl that = (DRMContentImpl) o;

        if (drmContentFormat != that.drmContentFormat) return false;
        if (drmScheme != that.drmScheme) return false;
        if (sessionId != null ? !sessionId.equals(that.sessionId) : that.sessionId != null)
            return false;
        if (contentUri != null ? !contentUri.equals(that.contentUri) : that.contentUri != null)
            return false;

        return true;
    }

    @Override
    public final int hashCode() {
        int result = drmContentFormat != null ? drmContentFormat.hashCode() : 0;
        result = 31 * result + (drmScheme != null ? drmScheme.hashCode() : 0);
        result = 31 * result + (contentUri != null ? contentUri.hashCode() : 0);
        result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
        return result;
    }

    private void acquireHandle(boolean requireProtection) {
        // Cleartext binds nothing and throws only when protection is required. Protected content
        // binds each unbound header under the session lock, with ASF headers opened from the file
        // and others from their header bytes. A header reuses a handle already bound to the same
        // key id. An empty header list gets a header initialized from the file.
        if (drmScheme == DRMScheme.CLEARTEXT) {
            if (requireProtection) {
                throw new DRMAgentException("Content is not DRM protected, operation is not supported", DRMError.INVALID_STATE);
            }
        } else {
            acquireLock();
            try {
                if (headerInfos.size() > 0) {
                    for (DRMHeaderInfo current : headerInfos) {
                        if (!current.isBound()) {
                            switch (drmContentFormat) {
                                case PLAYREADY_ASF:
                                    initializeHeader(current, false);
                                    break;
                                default:
                                    long nativeHandle = 0;

                                    // For example, headers A(k1), B(k1), C(k2) in that order: A
                                    // gets new handle h1, B finds A bound and reuses h1, and C
                                    // gets new handle h2, so handleCounter grows by 2.
                                    List<DRMHeaderInfo> contentHeaders = headerInfos;
                                    if (current.keyId != null) {
                                        for (DRMHeaderInfo findExisting : contentHeaders) {
                                            if (findExisting.keyId != null && findExisting.keyId.equals(current.keyId)) {
                                                if (findExisting.isBound()) {
                                                    DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "Found bound handle for %s - 0x%x", current.keyId, findExisting.getNativeHandlePointer());
                                                    nativeHandle = findExisting.getNativeHandlePointer();
                                                    // break is fine here, we will leave the for loop
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // No bound header shares this key id, or the key id is
                                    // unknown, so a new native handle is created from the header
                                    // bytes.
                                    if (nativeHandle == 0) {
                                        byte[] drmheader = current.headerData;
                                        int counter = handleCounter.incrementAndGet();
                                        nativeHandle = nativeInitializeFromBytes(agent.getNativeHandle(), drmheader);
                                    }

                                    bindHeaderHandle(current, nativeHandle);
                                    break;
                            }
                        }
                    }
                } else {
                    // With no headers the content file itself is opened, and the new header is
                    // appended so later calls bind from it.
                    initializeHeader(new DRMHeaderInfo(), true);
                }
                // Counted once per call however many headers were bound, which is why
                // releaseHandle unbinds everything when the count reaches zero.
                openHandles++;
                DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "Content initialized");
                contentState = DRMContentState.INITIALIZED;
            } finally {
                sessionLock.unlock();
            }
        }
    }

    /**
     * Opens a native handle from a file path, preferring localFile over the URI path. The counter
     * is raised before the native call. The resulting header can optionally be added to
     * headerInfos.
     */
    private void initializeHeader(DRMHeaderInfo current, boolean addToHeaderInfos) {
        String filePath = contentUri.getPath();
        if (localFile != null) {
            filePath = localFile.getPath();
        }

        int counter = handleCounter.incrementAndGet();
        long nativeHandle = nativeInitialize(agent.getNativeHandle(), filePath);
        bindHeaderHandle(current, nativeHandle);

        if (addToHeaderInfos) {
            headerInfos.add(current);
        }
    }

    /**
     * Check for valid return from nativeInitialize, or nativeInitializeFromBytes,
     * log results, then {@link com.obmelia.drmagent.v2.internal.DRMHeaderInfo#bind(long)}
     *
     * @param dummy        - a little tricky; input is a DRMHeaderInfo in some situation,
     *                     in others we pass in a dummy. We update the key id, only if we pass in a null
     *                     key id in the DRMHeaderInfo.
     * @param handleResult - the output from nativeInitialize, or nativeInitializeFromBytes.
     * @throws DRMAgentException
     */
    private void bindHeaderHandle(DRMHeaderInfo dummy, long handleResult) throws DRMAgentException {
        // 0 and -1 both mean native initialization failed. The last native error then chooses the
        // message: -13 becomes "input file is not DRM protected", and any other code "Could not
        // open content".
        if (handleResult == 0 || handleResult == -1) {
            DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "Could not initialize content (error " + handleResult + ")");
            int nativeError = DRMAgentNativeBridge.getLastError();
            boolean warningProcessed = false;

            switch (nativeError) {
                case -13:
                    if (drmScheme != null) {
                        throw new DRMAgentException("Cannot initialize the content because the input file is not DRM protected", DRMError.INVALID_PARAMETER);
                    }

                    warningProcessed = true;
                    break;
            }

            if (!warningProcessed) {
                throw new DRMAgentException("Could not open content: " + nativeError, DRMError.INVALID_PARAMETER);
            }
        }

        // Bound before reading metadata, because the content id is read through this handle.
        dummy.bind(handleResult);

        String computedKey = nativeGetMetaData(agent.getNativeHandle(), handleResult, (DRMMetaData.CONTENT_ID.ordinal() + 1));
        // A missing key id is filled from the content id. An existing one that differs is only
        // logged, and the header keeps its original key id.
        if (dummy.keyId == null) {
            DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "Setting up key identifier from recently loaded header: %s", computedKey);
            dummy.keyId = computedKey;
        } else {
            DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "Key identifier is already set, evaluating for differences");
            if (!dummy.keyId.equals(computedKey)) {
                DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "Key identifier in header does not match key identifier retrieved: %s != %s", dummy.keyId, computedKey);
            }
        }
    }

    public final DRMContentListener getDRMContentListener() {
        return contentListener;
    }

    @Override
    public final void setDRMContentListener(DRMContentListener drmContentListener) {
        this.contentListener = drmContentListener;
    }

    @Override
    public final void setVideoQualityLevels(List<VideoQualityLevel> videoQualityLevels) {
        videoQualityLevels = VideoQualityLevelHelper.getUniqueQualityLevels(videoQualityLevels);
        List<VideoQualityLevel> qualityLevels = getVideoQualityLevels();

        DRMAgentRuntime.checkNotNull("videoQualityLevels", videoQualityLevels);
        // For example, content with 3 levels and a request with 4 distinct levels fails with
        // INVALID_PARAMETER before any format checks.
        if (videoQualityLevels.size() > qualityLevels.size()) {
            throw new DRMAgentException("Detected more video quality levels than available in the content (" + qualityLevels.size() + " vs " + videoQualityLevels.size() + ")", DRMError.INVALID_PARAMETER);
        }

        switch (drmContentFormat) {
            case SMOOTH_STREAMING:
                // Without this break, Smooth Streaming falls through into the general checks
                // below, so only the lone audio-only list skips them.
                if (videoQualityLevels.size() == 1 && videoQualityLevels.get(0).equals(audioOnlyVideoQualityLevel)) {
                    // audio only is OK
                    break;
                }
            default:
                // check for audio only not mixed with video quality levels
                for (VideoQualityLevel vql : videoQualityLevels) {
                    if (VideoQualityLevelHelper.isSameQualityLevel(vql, audioOnlyVideoQualityLevel)) {
                        throw new DRMAgentException("Detected audio-only quality level mixed with video quality levels", DRMError.INVALID_PARAMETER);
                    }
                }

                // verify if these levels are valid
                for (VideoQualityLevel vql : videoQualityLevels) {
                    boolean found = false;
                    for (VideoQualityLevel qualityLevel : qualityLevels) {
                        if (VideoQualityLevelHelper.isSameQualityLevel(vql, qualityLevel)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        throw new DRMAgentException("Detected non-existent video quality level in list: " + vql.bitRate, DRMError.INVALID_PARAMETER);
                    }
                }
                break;
        }

        switch (contentState) {
            case OPEN:
            case OPEN_AND_DOWNLOADING:
                throw new DRMAgentException("DRM content is already open and video quality levels can not be set", DRMError.INVALID_STATE);
            default:
                acquireHandle(false);
                try {
                    switch (drmContentFormat) {
                        case HTTP_LIVE_STREAMING:
                            // HLS rejects audio-only here and then falls through to apply the
                            // levels like the other adaptive formats.
                            if (DRMAgentRuntime.containsAudioOnly(videoQualityLevels)) {
                                throw new DRMAgentException("Audio only is not supported by HTTP Live Streaming", DRMError.NOT_SUPPORTED);
                            }
                        case SMOOTH_STREAMING:
                        case PIFF:
                        case CFF:
                        case MPEG_DASH:
                            ensureNativePlayer();
                            nativePlayer.setVideoQualityLevels(videoQualityLevels);
                            break;
                        default:
                            break;
                    }

                } catch (DRMAgentException de) {
                    throw de;
                } catch (Exception e) {
                    DRMAgentRuntime.logError(DRM_CONTENT_TAG, "Error while setting up video quality level: " + e.getMessage(), e);
                    throw new DRMAgentException("Error while setting up video quality level: " + e.getMessage(), e);
                } finally {
                    releaseHandle();
                }
        }
    }

    /**
     * Smooth Streaming only. The content must expose at least one selector key, and the given key
     * must have values. The value itself is not checked against those values before it reaches the
     * native player. No handle is taken here.
     */
    public final void applyVideoQualityLevelSelector(String key, String value) {
        try {
            switch (drmContentFormat) {
                case SMOOTH_STREAMING:
                    ensureNativePlayer();
                    if (VideoQualityLevelHelper.getQualityLevelKeys(this).isEmpty()) {
                        throw new DRMAgentException("Not a valid selector: " + key, DRMError.INVALID_PARAMETER);
                    }
                    if (VideoQualityLevelHelper.getQualityLevelValues(this, key).isEmpty()) {
                        throw new DRMAgentException("Not a valid selector value: " + value, DRMError.INVALID_PARAMETER);
                    }

                    nativePlayer.setVideoQualityLevelSelector(key, value);
                    break;
                default:
                    break;
            }
        } catch (DRMAgentException de) {
            throw de;
        } catch (Exception e) {
            DRMAgentRuntime.logError(DRM_CONTENT_TAG, "Error while applying video quality level selector: " + e.getMessage(), e);
            throw new DRMAgentException("Error while applying video quality level selector: " + e.getMessage());
        }
    }

    @Override
    public final List<VideoQualityLevel> getVideoQualityLevels() {
        // Once filled, the cache answers without native work. Formats without a native player
        // return an empty list and never fill it, so every call for them takes a handle again.
        if (videoQualityLevels != null) {
            return new ArrayList<VideoQualityLevel>(videoQualityLevels);
        }

        acquireHandle(false);

        try {
            switch (drmContentFormat) {
                case HTTP_LIVE_STREAMING:
                case SMOOTH_STREAMING:
                case PIFF:
                case CFF:
                case MPEG_DASH:
                    ensureNativePlayer();
                    videoQualityLevels = VideoQualityLevelHelper.getUniqueQualityLevels(nativePlayer.getVideoQualityLevels());
                    return new ArrayList<VideoQualityLevel>(videoQualityLevels);
                default:
                    break;
            }

            return Collections.emptyList();
        } catch (DRMAgentException de) {
            throw de;
        } catch (Exception e) {
            DRMAgentRuntime.logError(DRM_CONTENT_TAG, "Error while retrieving video quality levels: " + e.getMessage(), e);
            throw new DRMAgentException("Error while retrieving video quality levels: " + e.getMessage(), e);
        } finally {
            releaseHandle();
        }
    }

    /**
     * Asks the native player each time with no caching, and returns a copy. Other formats get an
     * empty list.
     */
    public final List<VideoQualityLevel> getSelectedVideoQualityLevels() {
        acquireHandle(false);

        try {
            switch (drmContentFormat) {
                case HTTP_LIVE_STREAMING:
                case SMOOTH_STREAMING:
                case PIFF:
                case CFF:
                case MPEG_DASH:
                    ensureNativePlayer();
                    return new ArrayList<VideoQualityLevel>(nativePlayer.getSelectedVideoQualityLevels());
                default:
            }

            return Collections.emptyList();
        } catch (DRMAgentException de) {
            throw de;
        } catch (Exception e) {
            DRMAgentRuntime.logError(DRM_CONTENT_TAG, "Error while retrieving video quality levels: " + e.getMessage(), e);
            throw new DRMAgentException("Error while retrieving video quality levels: " + e.getMessage(), e);
        } finally {
            releaseHandle();
        }
    }

    /**
     * Only local PIFF or CFF files not currently playing or downloading qualify. The content is
     * released, licenses are written into the file natively, and the MP4 manifest and headers are
     * rebuilt. A handle is then taken and released once so the new headers bind and fill their key
     * ids.
     */
    public final void embedLicenses() {
        if (contentUri.getScheme().equals("http") || contentUri.getScheme().equals("https")) {
            throw new DRMAgentException("Licenses can only be embedded in files located on a local filesystem", DRMError.INVALID_STATE);
        }

        switch (drmContentFormat) {
            case PIFF:
            case CFF:
                try {
                    switch (contentState) {
                        case OPEN:
                        case OPEN_AND_DOWNLOADING:
                        case DOWNLOADING:
                            throw new DRMAgentException("Licenses can only be embedded in files that are not being used for playback or downloading", DRMError.INVALID_STATE);
                        default:
                            // Native handles on the file are released before it is rewritten; the
                            // state afterwards reads RELEASED until the handle cycle below sets
                            // INITIALIZED.
                            release();
                            int embedResult = nativeEmbedLicenses(agent.getNativeHandle(), contentUri.getPath());
                            // Any nonzero native result is reported as IO_ERROR together with the
                            // last native error.
                            if (embedResult != 0) {
                                int nativeError = DRMAgentNativeBridge.getLastError();
                                throw new DRMAgentException("Error occurred while embedding licenses: " + embedResult + "(" + nativeError + ")", DRMError.IO_ERROR);
                            }
                            switch (drmContentFormat) { //only PIFF and CFF need their mp4Headers renewed.
                                case PIFF:
                                case CFF:
                                    int options = MP4NativeBridge.DEFAULT_FLAGS;
                                    // ExoPlayer content is parsed with no extra options; every
                                    // other player uses the default MP4 flags.
                                    if (DRMAgentRuntime.getPlayerType() == PlayerType.EXOPLAYER) {
                                        options = 0;
                                    }
                                    mp4Manifest = MP4NativeBridge.createManifest(contentUri, drmContentFormat, DRMAgentRuntime.headerFlags, options);
                                    // The freshly parsed headers replace the old list, so their
                                    // key ids start unknown until bound.
                                    headerInfos = mp4Manifest.getDRMHeaderInfos();
                                    break;
                            }
                            // reopen the handle so the new key IDs are retrieved - refer to the logic in acquireHandle to verify how it is done
                            acquireHandle(false);
                            releaseHandle();
                    }
                } catch (DRMAgentException dae) {
                    //just pass by
                    throw dae;
                } catch (Exception e) {
                    DRMAgentRuntime.logError(DRM_CONTENT_TAG, "Error while embedding license: " + e.getMessage(), e);
                    throw new DRMAgentException("Error while embedding license: " + e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, e);
                }
                break;
            default:
                throw new DRMAgentException("Licenses can only be embedded in PIFF/CFF or PlayReady Envelope files", DRMError.INVALID_STATE);
        }
    }

    public final void reportBitrateSwitch(QOSInfo.BitrateSwitch bitrateSwitch) {
        QosEvent.BitrateSwitchEvent bitrateSwitchEvent;
        // The switch is stamped with the current playback position before being queued.
        bitrateSwitch.position = currentPlaybackPosition();
        bitrateSwitchEvent = new QosEvent.BitrateSwitchEvent(sessionId, contentUri, bitrateSwitch);
        qosManager.addEvent(bitrateSwitchEvent);
    }

    /**
     * Returns 0 when there is no player, it is not playing, playerLock is not free within 5
     * seconds, or reading fails. Failures are logged as warnings and never thrown.
     */
    final long currentPlaybackPosition() {
        long position = 0;
        try {
            if (playerLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                try {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        position = mediaPlayer.getCurrentPosition();
                    }
                } finally {
                    playerLock.unlock();
                }
            }
        } catch (Exception e) {
            DRMAgentRuntime.logWarning(DRM_CONTENT_TAG, "Error while retrieving current position: " + e.getMessage(), e);
        }
        return position;
    }

    /**
     * Wraps the fragment in a CDN download record stamped with the playback position and
     * wall-clock time, then queues it for this session and URI.
     */
    public final void reportMediaFragment(QOSInfo.MediaFragment mediaFragment) {
        QosEvent.DownloadEvent downloadEvent;
        QOSInfo.MediaFragmentDownload fragmentDownload;

        downloadEvent = new QosEvent.DownloadEvent(sessionId, contentUri);
        fragmentDownload = new QOSInfo.MediaFragmentDownload();

        mediaFragment.position = currentPlaybackPosition();
        mediaFragment.timestamp = System.currentTimeMillis();

        downloadEvent.fragmentDownload = fragmentDownload;
        fragmentDownload.downloadClientType = QOSInfo.DownloadClientType.CDN;
        fragmentDownload.mediaFragment = mediaFragment;
        qosManager.addEvent(downloadEvent);
    }

    public final boolean hasMultipleVideoQualityLevels() {
        List<VideoQualityLevel> list = getVideoQualityLevels();
        // True only when more than one level exists.
        return list != null && list.size() > 1;
    }

    /**
     * Takes a protected handle, so cleartext content throws. Only CFF can be headerless, and for
     * it the MP4 manifest answers, so that manifest must be set.
     */
    public final boolean isHeaderless() {
        acquireHandle(true);

        try {
            switch (drmContentFormat) {
                case CFF:
                    return mp4Manifest.isHeaderless();
                default:
                    return false;
            }
        } finally {
            releaseHandle();
        }
    }

    /**
     * True when the content carries more than one DRM header. The handle taken here may first
     * append a header when the list was empty.
     */
    public final boolean isMultiKey() {
        acquireHandle(true);

        try {
            boolean multi;
            multi = headerInfos.size() > 1;
            return multi;
        } finally {
            releaseHandle();
        }
    }

    /**
     * An already known value is returned directly. PIFF and CFF are always treated as not live
     * without caching. Other formats create the native player if needed and cache its answer.
     */
    public final boolean isLive() {
        boolean result = false;
        if (live != null) {
            result = live;
        } else {
            switch (drmContentFormat) {
                case PIFF:
                case CFF:
                    result = false;
                    break;
                default:
                    acquireHandle(false);
                    try {
                        ensureNativePlayer();
                        result = live = nativePlayer.isLive();
                    } catch (DRMAgentException de) {
                        throw de;
                    } catch (Exception e) {
                        throw new DRMAgentException("Error occurred while evaluating content", e);
                    } finally {
                        releaseHandle();
                    }
            }
        }
        return result;
    }

    public final boolean isProtected() {
        return this.getDRMScheme() != DRMScheme.CLEARTEXT;
    }

    /**
     * A null callback fails through DrmRuntimeInit.require.
     */
    public final void registerSessionCallback(ContentSessionCallback callback) {
        DrmRuntimeInit.require(callback != null);
        sessionCallbacks.add(callback);
    }

    /**
     * Gives back the handle that retrieveMediaPlayer kept. The player reference is dropped only
     * when no handles remain, so while another handle is outstanding retrieveMediaPlayer keeps
     * returning the same player.
     */
    public final void onMediaPlayerReleased() {
        playerLock.lock();
        try {
            releaseHandle();
            if (openHandles == 0) {
                mediaPlayer = null;
            }
        } finally {
            playerLock.unlock();
        }
    }

    /**
     * Notifies each callback under playerLock and keeps them registered, unlike release.
     */
    public final void resetSessionCallbacks() {
        playerLock.lock();
        try {
            for (ContentSessionCallback sessionCallback : sessionCallbacks) {
                sessionCallback.onSessionReset();
            }
        } finally {
            playerLock.unlock();
        }
    }

    public final DRMAgentImpl getAgent() {
        return agent;
    }

    @Override
    public final void setDownloadEventListener(DownloadManager.DownloadEventListener downloadEventListener) {
        this.downloadEventListener = downloadEventListener;
    }

    @Override
    public final DownloadManager.DownloadEventListener getDownloadEventListener() {
        return downloadEventListener;
    }

    public final MediaManifest getMediaManifest() {
        return mediaManifest;
    }

    public final void setMediaManifest(MediaManifest mediaManifest) {
        this.mediaManifest = mediaManifest;
    }

    public final void setMediaManifestUpdateListener(MediaManifest.MediaManifestUpdateListener updateListener) {
        this.manifestUpdateListener = updateListener;
    }

    public final MediaManifest.MediaManifestUpdateListener getManifestUpdateListener() {
        return manifestUpdateListener;
    }

    /**
     * Registered through registerSessionCallback. release calls onSessionRelease once per
     * callback, and resetSessionCallbacks calls onSessionReset without unregistering.
     */
    public interface ContentSessionCallback {
        void onSessionRelease();
        void onSessionReset();
    }

    /**
     * Receives native download events and re-posts them to the main thread. The download listener
     * is read when each runnable runs, so a listener set later still gets queued events. Errors
     * thrown by a listener are only logged at debug level.
     */
    private final class DownloadEventForwarder implements NativeDownloadListener {

        @Override
        public final void onStopped( final int type , final int driverStatus, final int sdkStatus ) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (downloadEventListener != null) {
                            downloadEventListener.started(DRMContentImpl.this, type, driverStatus, sdkStatus);
                        }
                    } catch (Exception e) {
                        DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "Error while propagating event: " + e.getMessage());
                    }
                }
            });
        }

        @Override
        public final void onStarted( final int type , final int driverStatus, final int sdkStatus, final int fragment ) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (downloadEventListener != null) {
                            downloadEventListener.segmentDownloaded(DRMContentImpl.this, type, driverStatus, sdkStatus, fragment);
                        }
                    } catch (Exception e) {
                        DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "Error while propagating event: " + e.getMessage());
                    }
                }
            });
        }

        @Override
        public final void onError(final DRMError error) {

            // Position and the QoS error event are recorded on the calling thread, before the
            // listeners are notified on the main thread.
            long playerPosition;
            playerPosition = currentPlaybackPosition();
            final QosEvent.ErrorEvent errorEvent = new QosEvent.ErrorEvent(DRMContentImpl.this.getSessionID(), contentUri, new QOSInfo.Error(error, playerPosition, System.currentTimeMillis()));

            DRMAgentRuntime.analyticsTracker.track(errorEvent);

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The content listener hears the error first, then the download listener;
                        // a failure in the first skips the second.
                        if (contentListener != null) {
                            contentListener.onError(error);
                        }

                        if (downloadEventListener != null) {
                            downloadEventListener.error(DRMContentImpl.this, error);
                        }
                    } catch (Exception e) {
                        DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "Error while propagating event: " + e.getMessage());
                    }
                }
            });
        }

        @Override
        public final void onProgress( final int type , final int driverStatus ) {
            // Both this event and onComplete move DOWNLOADING content to CLOSED. Content that is
            // OPEN_AND_DOWNLOADING keeps its state.
            if (contentState == DRMContentState.DOWNLOADING) {
                contentState = DRMContentState.CLOSED;
            }

            mainHandler.post( new Runnable() {
                @Override
                public void run() {
                    try {
                        if (downloadEventListener != null) {
                            downloadEventListener.complete(DRMContentImpl.this, type , driverStatus);
                        }
                    } catch (Exception e) {
                        DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "Error while propagating event: " + e.getMessage());
                    }
                }
            });
        }

        @Override
        public final void onComplete( final int type , final int driverStatus, final int sdkStatus ) {
            if (contentState == DRMContentState.DOWNLOADING) {
                contentState = DRMContentState.CLOSED;
            }

            mainHandler.post( new Runnable() {
                @Override
                public void run() {
                    try {
                        if (downloadEventListener != null) {
                            downloadEventListener.stopped(DRMContentImpl.this, type, driverStatus, sdkStatus);
                        }
                    } catch (Exception e) {
                        DRMAgentRuntime.logDebug(DRM_CONTENT_TAG, "Error while propagating event: " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * This class holds the data read from the native layer to determine the usage rules for a specific permission
     */
    private static class DRMConstraint {

        // Raw rights status as reported by the native layer
        private int nativeRightsStatus = -1;
        //Keeps track of the constraint usage rules for the current permission
        private DRMRights.DRMRightsType rightsStatus = DRMRights.DRMRightsType.UNKNOWN;
        /**
         * Every limit starts at -1, which means "not provided". getDRMRights reads only startDate
         * and endDate back.
         */
        private long count = -1;
        private long startDate = -1;
        private long endDate = -1;
        private long interval = -1;
        private long timer = -1;
        private long timedCount = -1;
        private long accumDuration = -1;

        /**
         * Left empty so the native constraint call can fill the fields of a fresh instance.
         */
        DRMConstraint() {
        }

        /**
         * Maps the native codes 1 to 6 onto the rights types shown. Any other value, including the
         * initial -1 when the native side leaves it unset, becomes UNKNOWN.
         */
        private void setRightsStatus() {
            switch (nativeRightsStatus) {
                case 1:
                    rightsStatus = DRMRights.DRMRightsType.NO_RIGHTS;
                    break;
                case 2:
                    rightsStatus = DRMRights.DRMRightsType.VALID;
                    break;
                case 3:
                    rightsStatus = DRMRights.DRMRightsType.RIGHTS_IN_FUTURE;
                    break;
                case 4:
                    rightsStatus = DRMRights.DRMRightsType.EXPIRED;
                    break;
                case 5:
                    rightsStatus = DRMRights.DRMRightsType.UNTRUSTED_TIME;
                    break;
                case 6:
                    rightsStatus = DRMRights.DRMRightsType.RIGHTS_ON_DEMAND;
                    break;
                default:
                    rightsStatus = DRMRights.DRMRightsType.UNKNOWN;
            }
        }
    }

    /*
     * NATIVE
     */

    private long nativeInitialize(long nativeAgentHandle, String uri) { return NativeEngine.initialize(nativeAgentHandle, uri); }

    /**
     * Creates a native content handle from raw header bytes. bindHeaderHandle treats 0 or -1 as
     * failure.
     */
    private long nativeInitializeFromBytes(long agent, byte[] data) { return NativeEngine.initializeFromBytes(agent, data); }

    /**
     * Frees one native content handle; unbindHeaders calls it once per distinct handle.
     */
    private int nativeUninitialize(long nativeAgentHandle, long contentHandle) { return NativeEngine.uninitialize(nativeAgentHandle, contentHandle); }

    private String nativeGetMetaData(long nativeAgentHandle, long contentHandle, int type) { return NativeEngine.getMetaData(nativeAgentHandle, contentHandle, type); }

    /**
     * Unlike the other wrappers, it receives the whole header array, so multi-key content is
     * handed over in one call.
     */
    private int nativeSetContent(long nativeAgentHandle, long contentHandle, DRMHeaderInfo[] nativeHandlers, int drmFormat, int nativeScheme, String uri, String uuid, boolean downloadAndPlay) { return NativeEngine.setContent(nativeAgentHandle, contentHandle, nativeHandlers, drmFormat, nativeScheme, uri, uuid, downloadAndPlay); }

    /**
     * retrieveChallenge passes 1 as the scheme value and the key extensions as custom data.
     */
    private byte[] nativeGenerateLicenseChallenge(long nativeAgentHandle, long contentHandle, String customData, int drmScheme) { return NativeEngine.generateLicenseChallenge(nativeAgentHandle, contentHandle, customData, drmScheme); }

    private int nativeDeleteRights(long nativeAgentHandle, long contentHandle) { return NativeEngine.deleteRights(nativeAgentHandle, contentHandle); }

    /**
     * Fills rightsInfo in place; getDRMRights treats a -1 return as failure.
     */
    private int nativeGetConstraint(long nativeAgentHandle, long contentHandle, int permissionType, DRMConstraint rightsInfo) { return NativeEngine.getConstraint(nativeAgentHandle, contentHandle, permissionType, rightsInfo); }

    private int nativeVerifyDownloadFeature(long nativeAgentHandle, int drmFormat) { return NativeEngine.verifyDownloadFeature(nativeAgentHandle, drmFormat); }

    /**
     * Returns nothing, and openNativeSession calls it before any player work.
     */
    private void nativeValidateState(long nativeAgentHandle, int drmFormat, String uri, int playerType, boolean isLive, boolean isProtected) { NativeEngine.validateState(nativeAgentHandle, drmFormat, uri, playerType, isLive, isProtected); }

    /**
     * Works on the file path; a nonzero result is treated as failure by embedLicenses.
     */
    private int nativeEmbedLicenses(long nativeAgentHandle, String androidPath) { return NativeEngine.embedLicenses(nativeAgentHandle, androidPath); }
}
