package com.obmelia.drmagent.v2;

/**
 * The kinds of PKI entry (device keys and certificates) installed when the agent is created.
 */
public enum PKIType {
    WMDRMPD_PRIVATE_KEY,
    WMDRMPD_TEMPLATE_CERTIFICATE,
    PLAYREADY_MODEL_PRIVATE_KEY,
    PLAYREADY_MODEL_CERTIFICATE
}
