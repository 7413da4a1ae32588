package com.obmelia.drmagent.v2.internal;

import com.obmelia.drmagent.v2.DRMError;

/**
 * Maps a result code of the native layer to the SDK's error: the code is the error's ordinal,
 * 0 being SUCCESS; any other value is a general DRM error.
 */
public final class NativeErrorMapper {
    private NativeErrorMapper() {
    }

    public static DRMError fromNative(int code) {
        DRMError[] errors = DRMError.values();
        return code >= 0 && code < errors.length ? errors[code] : DRMError.GENERAL_DRM_ERROR;
    }
}
