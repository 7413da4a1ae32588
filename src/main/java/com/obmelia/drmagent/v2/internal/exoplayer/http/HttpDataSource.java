/*
 * Opens one HTTP GET per open() call and streams its body through read() until close(), reporting
 * the start of the transfer, the byte counts and its end to the optional listener q. open() stores
 * the spec and the connection that read() and close() then use, so calls must come in the order
 * open, read, close. close() clears that state, so the same instance can be opened again. Failures
 * surface as n.a_2, carrying the spec and the stage at which they happened.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.http;

import com.obmelia.android.exoplayer.h.h;
import com.obmelia.android.exoplayer.h.n;
import com.obmelia.android.exoplayer.h.q;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player's HTTP data source: a GET with the user agent, the headers the application's
 * HTTPConnectionHelper adds and a Range header when only part of the resource is wanted. Transfers
 * are reported to the listener (the bandwidth meter). Error types: 1 open, 2 read, 3 close.
 */
public class HttpDataSource implements n {

    private final String userAgent;
    private final q listener;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private HttpURLConnection connection;
    private InputStream stream;
    private h dataSpec;

    public HttpDataSource(String userAgent, q listener) {
        // Timeouts come from the runtime's settings in seconds and are read once, here; 10 and 20
        // seconds become 10000 and 20000 ms.
        this(userAgent, listener, DRMAgentRuntime.connectTimeoutSeconds * 1000, DRMAgentRuntime.readTimeoutSeconds * 1000);
    }

    public HttpDataSource(String userAgent, q listener, int connectTimeoutMs, int readTimeoutMs) {
        this.userAgent = userAgent;
        this.listener = listener;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    @Override
    public long open(h dataSpec) throws n.a_2 {
        this.dataSpec = dataSpec;
        try {
            connection = (HttpURLConnection) new URL(dataSpec.a.toString()).openConnection();
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            // A Range header goes out only when d is non-zero or e is not -1, and e of -1 leaves
            // the end open: d=100, e=-1 gives bytes=100- and d=100, e=50 gives bytes=100-149.
            if (dataSpec.d != 0 || dataSpec.e != -1) {
                connection.setRequestProperty("Range", "bytes=" + dataSpec.d + "-" + (dataSpec.e == -1 ? "" : String.valueOf(dataSpec.d + dataSpec.e - 1)));
            }
            HTTPConnectionHelper helper = DRMAgentRuntime.httpConnectionHelper;
            if (helper != null) {
                Map<String, List<String>> headers = new HashMap<String, List<String>>();
                // The helper fills a fresh map, and addRequestProperty appends each value, so
                // every value of a multi-valued header is sent.
                helper.addHeaders(headers);
                for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                    for (String value : header.getValue()) {
                        connection.addRequestProperty(header.getKey(), value);
                    }
                }
            }
            // getResponseCode sends the request. Outside 200–299 the connection is dropped and
            // nulled here, so a later close() has nothing to disconnect.
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                connection.disconnect();
                connection = null;
                throw new n.a_2("HTTP " + status + " for " + dataSpec.a, dataSpec, 1);
            }
            stream = connection.getInputStream();
            if (listener != null) {
                listener.onTransferStart();
            }
            // With e of -1 the length comes from the response, and getContentLengthLong gives -1
            // when the server sends none.
            return dataSpec.e != -1 ? dataSpec.e : connection.getContentLengthLong();
        } catch (n.a_2 e) {
            throw e;
        } catch (IOException e) {
            throw new n.a_2(e, dataSpec, 1);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws n.a_2 {
        try {
            int read = stream.read(buffer, offset, length);
            // Only positive counts are reported, so neither -1 at end of stream nor 0 reaches the
            // listener.
            if (read > 0 && listener != null) {
                listener.onBytesTransferred(read);
            }
            return read;
        } catch (IOException e) {
            throw new n.a_2(e, dataSpec, 2);
        }
    }

    @Override
    public void close() throws n.a_2 {
        try {
            // onTransferEnd fires only when open() got as far as the body stream, pairing it with
            // the onTransferStart call made there.
            if (stream != null) {
                stream.close();
                if (listener != null) {
                    listener.onTransferEnd();
                }
            }
        } catch (IOException e) {
            throw new n.a_2(e, dataSpec, 3);
        } finally {
            stream = null;
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }
}
