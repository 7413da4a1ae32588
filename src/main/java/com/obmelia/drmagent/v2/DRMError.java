package com.obmelia.drmagent.v2;

/**
 * The Class DRMError.
 */
public enum DRMError {

    /**
     * The success.
     */
    SUCCESS,

    /**
     * The no rights.
     */
    NO_RIGHTS,

    /**
     * The untrusted time.
     */
    UNTRUSTED_TIME,

    /**
     * The policy policy_check_failure.
     */
    POLICY_CHECK_FAILURE,

    /**
     * The unexpected content error.
     */
    UNEXPECTED_CONTENT_ERROR,

    /**
     * The remote server error.
     */
    REMOTE_SERVER_ERROR,

    /**
     * The remote authentication required.
     */
    REMOTE_AUTHENTICATION_REQUIRED,

    /**
     * The segmement mux error.
     */
    SEGMENT_MUX_ERROR,

    /**
     * The drm database key mismatch.
     */
    DRM_DATABASE_KEY_MISMATCH,

    /**
     * The stream blackout.
     */
    STREAM_BLACKOUT,

    /**
     * The media descriptor parse error.
     */
    MEDIA_DESCRIPTOR_PARSE_ERROR,

    /**
     * The media no streams available.
     */
    MEDIA_NO_STREAMS_AVAILABLE,

    /**
     * The media no audio streams available.
     */
    MEDIA_NO_AUDIO_STREAM_AVAILABLE,

    /**
     * The media unsupported codec.
     */
    MEDIA_UNSUPPORTED_CODEC,

    /**
     * The general drm error.
     */
    GENERAL_DRM_ERROR,

    /**
     * The native library load error.
     */
    NATIVE_LIBRARY_LOAD_ERROR,

    /**
     * The entitlement preparation error.
     */
    ENTITLEMENT_PREPARATION_ERROR,

    /**
     * The entitlement processing error.
     */
    ENTITLEMENT_PROCESSING_ERROR,

    /**
     * The i o error.
     */
    IO_ERROR,

    /**
     * The i o file not found.
     */
    IO_FILE_NOT_FOUND,

    /**
     * The i o file access denied.
     */
    IO_FILE_ACCESS_DENIED,

    /**
     * The i o file creation failed.
     */
    IO_FILE_CREATION_FAILED,

    /**
     * The i o file write error.
     */
    IO_FILE_WRITE_ERROR,

    /**
     * The i o http error.
     */
    IO_HTTP_ERROR,

    /**
     * The i o http error authentication required.
     */
    IO_HTTP_ERROR_AUTHENTICATION_REQUIRED,

    /**
     * The i o http error not found.
     */
    IO_HTTP_ERROR_NOT_FOUND,

    /**
     * The i o http read error.
     */
    IO_HTTP_READ_ERROR,

    /**
     * The i o http offline mode error.
     */
    IO_HTTP_OFFLINE_MODE_ERROR,

    /**
     * The i o network error.
     */
    IO_NETWORK_ERROR,

    /**
     * The pki installation invalid data.
     */
    PKI_INSTALLATION_INVALID_DATA,

    /**
     * The pki not initialized.
     */
    PKI_NOT_INITIALIZED,

    /**
     * The drm already initialized.
     */
    DRM_ALREADY_INITIALIZED,

    /**
     * The configuration required data not available.
     */
    CONFIGURATION_REQUIRED_DATA_NOT_AVAILABLE,

    /**
     * The invalid parameter.
     */
    INVALID_PARAMETER,

    /**
     * The invalid configuration parameter.
     */
    INVALID_CONFIGURATION_PARAMETER,

    /**
     * The invalid state.
     */
    INVALID_STATE,

    /**
     * The resource not found.
     */
    RESOURCE_NOT_FOUND,

    /**
     * The cache content retrieval error.
     */
    CACHE_CONTENT_RETRIEVAL_ERROR,

    /**
     * The cache consistency error.
     */
    CACHE_CONSISTENCY_ERROR,

    /**
     * The content download play bitrate mismatch.
     */
    CONTENT_DOWNLOAD_PLAY_BITRATE_MISMATCH,

    /**
     * The content download play tracks size mismatch.
     */
    CONTENT_DOWNLOAD_PLAY_TRACKS_SIZE_MISMATCH,

    /**
     * The content download play subtitle track mismatch.
     */
    CONTENT_DOWNLOAD_PLAY_SUBTITLE_TRACK_MISMATCH,

    /**
     * Something tries to use a function that is currently not supported.
     */
    NOT_SUPPORTED,

    /**
     * The verification of the player failed.
     */
    PLAYER_VERIFICATION_FAILED,

    /**
     * The API usage has expired.
     */
    API_USAGE_EXPIRED,

    /**
     * The device is not tied.
     */
    DEVICE_NOT_TIED,

    /**
     * Thrown by the RAD parser
     */
    RAD_PARSE_ERROR,

    /**
     * Every constant can reach DRMContentListener.onError. SUCCESS is also a member, so a listener
     * cannot assume each value it receives is a failure.
     */
    MEDIA_PLAYER_PREPARATION_ERROR,

    /**
     * Constants without Javadoc are defined only by their names. name() and valueOf() use those
     * names verbatim, so renaming one changes its string form for anyone who stored or logged it.
     */
    DRM_INVALID_KEY_MATERIAL,

    DRM_INVALID_HEADER,

    /**
     * New values go after RAD_PAYLOAD_NOT_FOUND. The trailing comma with no semicolon is legal
     * because this enum has no fields or methods.
     */
    DRM_INVALID_OPERATION,

    /**
     * Like INTERRUPTED and RAD_PAYLOAD_NOT_FOUND, this is a plain constant with no attached code
     * or message.
     */
    MEDIA_PLAYER_INTERNAL_ERROR,

    /**
     * The operation was interrupted.
     */
    INTERRUPTED,
    
    /**
     * The RAD payload was not found.
     */
    RAD_PAYLOAD_NOT_FOUND,

}
