package com.obmelia.drmagent.v2.internal;

import com.obmelia.drmagent.v2.DRMRights;

/**
 * A license store that keeps the rights of contents itself (by content id) instead of the native
 * DRM layer; when a content has one, its rights, challenges and crypto session come from it.
 */
public interface NativeLicenseHandler {
    DRMRights.DRMRightsType getRightsStatus(String contentId);

    void deleteRights(String contentId);

    byte[] generateChallenge(String contentId, String licenseUrl, String contentType);

    byte[] getSessionId(String contentId);
}
