package com.obmelia.drmagent.v2.internal.download;

import com.obmelia.drmagent.v2.DRMError;

/**
 * Receives download notifications for download & play DRM content.
 */
public interface NativeDownloadListener {
    /**
     * Triggered when the download reports an error.
     * 
     * @param errorCode
     *            the DRM error code describing the failure
     */
    public void onError(final DRMError errorCode);

    /**
     * Triggered when the download progress is updated.
     * 
     * @param type the type of track affected
     * @param progress the progress value
     */
    public void onProgress(int type, int progress);

    /**
     * Triggered when the download has completed.
     */
    public void onComplete(int total, int aindex, int vindex);
    
    /**
     * Triggered when the download has stopped.
     */
    public void onStopped(int total, int aindex, int vindex);

    /**
     * Triggers if the download has started
     */
    public void onStarted(int total, int aindex, int vindex, int subindex);
}
