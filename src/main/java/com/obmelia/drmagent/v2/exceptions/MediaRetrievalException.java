package com.obmelia.drmagent.v2.exceptions;

/**
 * An HTTP request answered with a status other than 2xx; holds the status and the response body.
 */
public class MediaRetrievalException extends RuntimeException {
    private final int statusCode;
    private final byte[] responseBytes;

    public MediaRetrievalException(String message, int statusCode, byte[] responseBytes) {
        super(message);
        this.statusCode = statusCode;
        this.responseBytes = responseBytes;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final byte[] getResponseBytes() {
        return responseBytes;
    }
}
