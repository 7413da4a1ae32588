package com.obmelia.drmagent.v2;

/**
 * The <code>MediaManifest</code> interface represents a media presentation
 * manifest.
 */
public interface MediaManifest {

    /**
     * Defines a callback interface for media manifest updates.
     */
    public interface MediaManifestUpdateListener {
        /**
         * Called on the main thread after a live manifest was refreshed.
         *
         * @param manifest the refreshed manifest
         */
        void onManifestUpdated(MediaManifest manifest);
    }

}
