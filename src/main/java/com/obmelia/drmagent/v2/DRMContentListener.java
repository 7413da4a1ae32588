package com.obmelia.drmagent.v2;

/**
 * Used to receive notification from a {@link DRMContent} object for
 * asynchronous events that have occurred related to the content operations.
 */
public interface DRMContentListener {

    /**
     * An event has occurred related to an open {@link DRMContent} object.
     *
     * @param error
     *            the {@link DRMError}
     */
    void onError(DRMError error);

}
