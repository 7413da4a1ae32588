package com.obmelia.drmagent.v2.internal.nativeplayer.request;

/**
 * A player's request to the proxy: the URL of the media it asks for.
 */
public final class Request {

    public String url;

    public Request(String url) {
        this.url = url;
    }
}
