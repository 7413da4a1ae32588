package com.obmelia.drmagent.v2.internal.http;

import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.exceptions.MediaRetrievalException;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.cache.CacheStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's HTTP requests (manifests, segments, license and domain exchanges) over
 * HttpURLConnection, with the agent's user agent, timeouts and HTTP connection helper.
 */
public final class HttpRequests {
    private HttpRequests() {
    }

    public enum HttpMethod {
        GET,
        POST
    }

    /**
     * What to request and how.
     */
    public static class HttpRequestSpec {
        public final String cacheKey;
        public final HttpMethod method;
        public final URL url;
        /** The most bytes of the body to read; 0 reads it all. */
        public final int maxResponseSize;
        public boolean followRedirects;
        public byte[] requestBody;
        public Map<String, List<String>> headers;
        /** Stores the body in the cache under cacheKey. */
        public boolean cacheEnabled;
        /** With rangeLength above 0, requests rangeLength bytes from rangeIndex. */
        public long rangeIndex;
        public long rangeLength;
        /** Hands the open body stream to the listener instead of reading it. */
        public boolean streamResponse;

        public HttpRequestSpec(HttpMethod method, URL url, int maxResponseSize) {
            this(null, method, url, maxResponseSize, true);
        }

        public HttpRequestSpec(String cacheKey, HttpMethod method, URL url, int maxResponseSize, boolean followRedirects) {
            this.cacheKey = cacheKey;
            this.method = method;
            this.url = url;
            this.maxResponseSize = maxResponseSize;
            this.followRedirects = followRedirects;
        }
    }

    /**
     * The answer to a request: status, content type, headers and the body read (data), or the
     * open body stream when the spec asked for streaming.
     */
    public static class HttpResponse {
        public int responseCode;
        public String contentType;
        public Map<String, List<String>> headers;
        public byte[] data;
        public InputStream inputStream;
    }

    /**
     * Told of each successful answer.
     */
    public interface HttpListener {
        void onResponse(HttpResponse response);
    }

    /**
     * A listener that keeps the answer: body, stream, status and content type.
     */
    public static class HttpResponse2 implements HttpListener {
        public int responseCode;
        public String contentType;
        public byte[] body;
        public InputStream inputStream;

        @Override
        public void onResponse(HttpResponse response) {
            responseCode = response.responseCode;
            contentType = response.contentType;
            body = response.data;
            inputStream = response.inputStream;
        }
    }

    /**
     * Performs the request and hands the answer to the listener (may be null).
     *
     * @return the answer
     * @throws MediaRetrievalException for a status other than 2xx, with the status and body
     * @throws IOException when the exchange fails
     */
    public static HttpResponse execute(HttpRequestSpec spec, HttpListener listener) throws IOException {
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        if (spec.headers != null) {
            headers.putAll(spec.headers);
        }
        HTTPConnectionHelper helper = DRMAgentRuntime.httpConnectionHelper;
        if (helper != null) {
            helper.reportUrl(spec.url);
            helper.addHeaders(headers);
        }
        if (spec.rangeLength > 0) {
            headers.put("Range", listOf("bytes=" + spec.rangeIndex + "-" + (spec.rangeIndex + spec.rangeLength - 1)));
        }

        HttpURLConnection connection = (HttpURLConnection) spec.url.openConnection();
        boolean keepOpen = false;
        try {
            connection.setRequestMethod(spec.method.name());
            connection.setConnectTimeout(DRMAgentRuntime.connectTimeoutSeconds * 1000);
            connection.setReadTimeout(DRMAgentRuntime.readTimeoutSeconds * 1000);
            connection.setInstanceFollowRedirects(spec.followRedirects);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", DRMAgentRuntime.getUserAgent());
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                for (String value : header.getValue()) {
                    connection.addRequestProperty(header.getKey(), value);
                }
            }
            if (spec.requestBody != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(spec.requestBody);
                out.close();
            }

            HttpResponse response = new HttpResponse();
            response.responseCode = connection.getResponseCode();
            response.contentType = connection.getContentType();
            response.headers = connection.getHeaderFields();
            if (response.responseCode < 200 || response.responseCode > 299) {
                InputStream error = connection.getErrorStream();
                byte[] body = error != null ? read(error, 0) : new byte[0];
                throw new MediaRetrievalException("HTTP " + response.responseCode + " for " + spec.url, response.responseCode, body);
            }
            if (spec.streamResponse) {
                response.inputStream = connection.getInputStream();
                keepOpen = true;
            } else {
                response.data = read(connection.getInputStream(), spec.maxResponseSize);
                if (spec.cacheEnabled && spec.cacheKey != null) {
                    CacheStore.storeStream(CacheStore.createEntry(spec.cacheKey, spec.method.name(), 200, response.contentType, response.responseCode, null),
                            new ByteArrayInputStream(response.data), response.responseCode);
                }
            }
            if (listener != null) {
                listener.onResponse(response);
            }
            return response;
        } finally {
            if (!keepOpen) {
                connection.disconnect();
            }
        }
    }

    private static List<String> listOf(String value) {
        List<String> list = new ArrayList<String>(1);
        list.add(value);
        return list;
    }

    /** Reads the stream to its end, or its first max bytes when max is above 0, and closes it. */
    private static byte[] read(InputStream in, int max) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((max <= 0 || out.size() < max) && (n = in.read(buffer, 0, max <= 0 ? buffer.length : Math.min(buffer.length, max - out.size()))) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
