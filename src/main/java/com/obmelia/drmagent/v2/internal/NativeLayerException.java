package com.obmelia.drmagent.v2.internal;

import com.obmelia.drmagent.v2.DRMError;

/**
 * A failure reported by the native layer, with the SDK error it maps to.
 */
public class NativeLayerException extends RuntimeException {
    private final DRMError drmError;

    public NativeLayerException(String message, DRMError drmError) {
        super(message);
        this.drmError = drmError;
    }

    public final DRMError getDRMError() {
        return drmError;
    }
}
