/*
 * Maps each content-type constant to a MIME type string, which getValue returns unchanged. The
 * constants cover OMA DRM messages, rights, triggers and download descriptors. They also cover
 * PlayReady license, envelope, domain and revocation payloads, and media or manifest types for
 * playlists, Windows Media, MPEG-2 transport streams, AAC, MP3, MP4 and DASH.
 */
package com.obmelia.drmagent.v2;

/**
 * The content types.
 */
public enum DRMContentType {
    DRM_MIMETYPE_MESSAGE_STRING("application/vnd.oma.drm.message"),
    DRM_MIMETYPE_RIGHTS_XML_STRING("application/vnd.oma.drm.rights+xml"),
    DRM_MIMETYPE_RIGHTS_WBXML_STRING("application/vnd.oma.drm.rights+wbxml"),
    DRM_MIMETYPE_CONTENT_STRING("application/vnd.oma.drm.content"),
    DRM_MIMETYPE_DCF_STRING("application/vnd.oma.drm.dcf"),
    DRM_MIMETYPE_ROAP_TRIGGER_XML_STRING("application/vnd.oma.drm.roap-trigger+xml"),
    DRM_MIMETYPE_ROAP_TRIGGER_WBXML_STRING("application/vnd.oma.drm.roap-trigger+wbxml"),
    DRM_MIMETYPE_ROAP_PDU_XML_STRING("application/vnd.oma.drm.roap-pdu+xml"),
    DRM_MIMETYPE_DD_STRING("application/vnd.oma.dd+xml"),

    /**
     * PlayReady License Request.
     */
    DRM_MIMETYPE_PR_INITIATOR_XML_STRING("application/vnd.ms-playready.initiator+xml"),

    /**
     * PlayReady License Response.
     */
    DRM_MIMETYPE_PR_LICENSE_STRING("application/vnd.ms-wmdrm.lic-resp"),

    /**
     * PlayReady Envelope.
     */
    DRM_MIMETYPE_PR_ENVELOPE("application/vnd.ms-playready.envelope"),

    /**
     * PlayReady Domain Join of Leave response.
     */
    DRM_MIMETYPE_PR_JOIN_DOMAIN_STRING("application/vnd.ms-wmdrm.join-domain-resp"),

    /**
     * PlayReady Revocation list response.
     */
    DRM_MIMETYPE_PR_REVOCATION_DATA("application/octet-stream"),

    /**
     * Four constants cover different playlist MIME spellings: the Apple m3u8 type, two audio forms
     * and an application/x- form. Each of these spellings has its own constant.
     */
    DRM_MIMETYPE_M3U8_APPLE("application/vnd.apple.mpegurl"),
    DRM_MIMETYPE_M3U_AUDIO_ONLY("audio/x-mpegurl"),
    DRM_MIMETYPE_M3U("audio/mpegurl"),
    DRM_MIMETYPE_M3U_ALT("application/x-mpegURL"),
    DRM_MIMETYPE_TEXT_XML("text/xml"),
    DRM_MIMETYPE_OBMELIA_CONTENT_DESCRIPTOR("application/vnd.obmelia.content.descriptor"),
    DRM_MIMETYPE_ASF("video/x-ms-asf"),
    DRM_MIMETYPE_WMV("video/x-ms-wmv"),
    DRM_MIMETYPE_WMA("audio/x-ms-wma"),
    /**
     * binary/octet-stream is a different string from the application/octet-stream used for
     * revocation data above, so the two constants do not share a value.
     */
    DRM_MIMETYPE_BINARY_OCTET_STREAM("binary/octet-stream"),
    DRM_MIMETYPE_VIDEO_MP2T("video/mp2t"),
    DRM_MIMETYPE_AUDIO_XAAC("audio/x-aac"),
    DRM_MIMETYPE_AUDIO_AAC("audio/aac"),
    DRM_MIMETYPE_AUDIO_MPEG("audio/mpeg"),
    DRM_MIMETYPE_PLAYREADY_VIDEO("video/vnd.ms-playready.media.pyv"),
    DRM_MIMETYPE_PLAYREADY_AUDIO("audio/vnd.ms-playready.media.pya"),
    DRM_MIMETYPE_MPEG4_VIDEO("video/mp4"),
    DRM_MIMETYPE_MPEG4_AUDIO("audio/mp4"),
    DRM_MIMETYPE_MPEG4_APPLICATION("application/mp4"),
    DRM_MIMETYPE_DASH_APPLICATION("application/dash+xml");

    /**
     * Only the constructor writes this field, so each constant keeps the string given in its
     * declaration.
     */
    private String value;

    DRMContentType(String value) {

        this.value = value;
    }

    /**
     * Returns the MIME string exactly as declared, case included; for example,
     * DRM_MIMETYPE_M3U_ALT keeps its capital URL.
     */
    public final String getValue() {
        return this.value;
    }
}
