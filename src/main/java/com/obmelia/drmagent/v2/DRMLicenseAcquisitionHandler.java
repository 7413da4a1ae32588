package com.obmelia.drmagent.v2;

import java.net.URL;

/**
 * Performs the license acquisition of a protected content for one DRM scheme.
 */
public interface DRMLicenseAcquisitionHandler {
    /**
     * @return the scheme this handler acquires licenses for
     */
    DRMScheme getRequiredDRMScheme();

    /**
     * Sends the challenge to the license server and installs the answer.
     *
     * @param drmContent            the content the license is for
     * @param licenseAcquisitionUrl the license server's URL
     * @param challenge             the license challenge
     */
    void acquireLicense(DRMContent drmContent, URL licenseAcquisitionUrl, String challenge);
}
