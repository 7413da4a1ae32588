/*
 * Provides the same work and listener pattern for DRMContent operations: retrieving a MediaPlayer
 * for an Android Context, opening the content to get a URI, and reading its cache info. Player
 * retrieval and opening each come in two forms, with and without a license acquisition handler.
 * Fields are set before scheduling, performWork makes one DRMContent call and stores the result,
 * and each listener reads that result on completion and ignores errors.
 */
package com.obmelia.drmagent.v2.async;

import android.content.Context;

import com.obmelia.drmagent.v2.DRMCacheInfo;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMLicenseAcquisitionHandler;
import com.obmelia.drmagent.v2.internal.work.NativeResources;
import com.obmelia.drmagent.v2.internal.work.ObjectCreatingWork;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;

import java.net.URI;

/**
 * Provides asynchronous operations for content processing
 */
public class DRMContentAsyncHelper {
    static final class PlayerRetrievalWork extends ObjectCreatingWork<MediaPlayer> {
        /**
         * performWork reads both fields, so both must be set before scheduling; content is
         * dereferenced directly.
         */
        Context context;

        DRMContent content;

        @Override
        public final void performWork() {
            // The player is created for the given Context and stored for later retrieval through
            // getCreatedObject.
            setCreatedObject(content.retrieveMediaPlayer(context));
        }
    }

    static final class PlayerRetrievalListener implements
            NativeResources.WorkListener {

        /**
         * Assumes the finished work is an ObjectCreatingWork; the player is read and dropped.
         */
        @Override
        public final void onWorkComplete(NativeResources.Work work) {
            ((ObjectCreatingWork<?>) work).getCreatedObject();
        }

        @Override
        public final void onWorkError(Exception ex) {
            // No handling required
        }
    }

    static final class PlayerRetrievalWithHandlerWork extends ObjectCreatingWork<MediaPlayer> {
        /**
         * Passed unchanged to the two-argument retrieveMediaPlayer.
         */
        DRMLicenseAcquisitionHandler licenseAcquisitionHandler;

        Context context;

        DRMContent content;

        @Override
        public final void performWork() {
            // Same as PlayerRetrievalWork except that the handler is passed along with the
            // context.
            setCreatedObject(content.retrieveMediaPlayer(context, licenseAcquisitionHandler));
        }
    }

    static final class PlayerRetrievalWithHandlerListener implements
            NativeResources.WorkListener {

        @Override
        public final void onWorkComplete(NativeResources.Work work) {
            ((ObjectCreatingWork<?>) work).getCreatedObject();
        }

        @Override
        public final void onWorkError(Exception ex) {
            // No handling required
        }
    }

    /**
     * The stored result is the URI that open returns.
     */
    static final class OpenWork extends ObjectCreatingWork<URI> {
        DRMContent content;

        @Override
        public final void performWork() {
            // Calls open with no handler; OpenWithHandlerWork below is the variant that passes
            // one.
            setCreatedObject(content.open());
        }
    }

    static final class OpenListener implements
            NativeResources.WorkListener {

        @Override
        public final void onWorkComplete(NativeResources.Work work) {
            ((ObjectCreatingWork<?>) work).getCreatedObject();
        }

        @Override
        public final void onWorkError(Exception e) {
            // No handling required
        }
    }

    static final class OpenWithHandlerWork extends ObjectCreatingWork<URI> {
        DRMContent content;

        /**
         * Passed unchanged to open; it must be set before scheduling, like content.
         */
        DRMLicenseAcquisitionHandler licenseAcquisitionHandler;

        @Override
        public final void performWork() {
            setCreatedObject(content.open(licenseAcquisitionHandler));
        }
    }

    static final class OpenWithHandlerListener implements
            NativeResources.WorkListener {

        @Override
        public final void onWorkComplete(NativeResources.Work work) {
            ((ObjectCreatingWork<?>) work).getCreatedObject();
        }

        @Override
        public final void onWorkError(Exception e) {
            // No handling required
        }
    }

    /**
     * Wraps getDRMCacheInfo so that the lookup runs as scheduled work.
     */
    static final class CacheInfoRetrievalWork extends ObjectCreatingWork<DRMCacheInfo> {

        DRMContent content;

        @Override
        public final void performWork() {
            // The DRMCacheInfo is stored for retrieval; this helper does not hand it on.
            setCreatedObject(content.getDRMCacheInfo());
        }

    }

    static final class CacheInfoRetrievalListener implements
            NativeResources.WorkListener {

        @Override
        public final void onWorkComplete(NativeResources.Work work) {
            ((ObjectCreatingWork<?>) work).getCreatedObject();
        }

        /**
         * Errors are ignored here, so a failed cache lookup leaves no trace through this listener.
         */
        @Override
        public final void onWorkError(Exception e) {
            // No handling required
        }
    }
}
