package com.obmelia.drmagent.v2;

/**
 * Represents the different types of metadata that DRM content can contain. Not every type of content will
 * contain all information.
 */
public enum DRMMetaData {

    /**
     * The content ID of the DRM content.
     * This is the content ID that has been provided by the content provider, and is not necessarily a unique
     * and random ID. It is the ID that will be used to match license acquisition with the correct encrypted
     * content.
     */
    CONTENT_ID("cid"),

    /**
     * The URL where the rights issuer can be accessed.
     * This is the URL where the license can be retrieved. This is conceptually the URL of the license server.
     */
    RI_URL("ri-url"),

    /**
     * The Content Type.
     * This is the content type of the unprotected content.
     */
    CONTENT_TYPE("content-type"),

    /**
     * The title of the content.
     */
    TITLE("title"),

    /**
     * The description of the content.
     */
    DESCRIPTION("desc"),

    /**
     * The author string.
     */
    AUTHOR("author"),

    /**
     * The performer string.
     */
    PERFORMER("performer"),

    /**
     * The genre.
     */
    GENRE("genre"),

    /**
     * The album string.
     */
    ALBUM("album"),

    /**
     * The year string.
     */
    YEAR("year"),

    /**
     * The cover URI string.
     */
    COVER_URI("cover-uri"),

    /**
     * The lyrics URI string.
     */
    LYRICS_URI("lyrics-uri"),

    /**
     * The content length.
     */
    CONTENT_LENGHT("content-length"),

    /**
     * The Rights Issuer URL from where rights were initially acquired.
     */
    RI_URL_SILENT("ri-url-silent"),

    /**
     * The URL from where the content was initially downloaded.
     */
    WEB_INITIATOR_URL_SILENT("web-initiator-url-silent");

    /**
     * The value.
     */
    private String value;

    /**
     * Instantiates a new DRM meta data.
     *
     * @param value
     *            the value
     */
    private DRMMetaData(String value) {
        // Each constant keeps a short key string, e.g. CONTENT_ID has "cid" and DESCRIPTION has
        // "desc". The keys are distinct, so each key names one constant. Metadata availability
        // depends on the content format, so a value may be absent for any key. This field is
        // assigned only here.
        this.value = value;
    }
}
