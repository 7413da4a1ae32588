package com.obmelia.drmagent.v2;

/**
 * The DRM scheme protecting a content. The ordinal is handed to the native layer.
 */
public enum DRMScheme {
    CLEARTEXT,
    PLAYREADY
}
