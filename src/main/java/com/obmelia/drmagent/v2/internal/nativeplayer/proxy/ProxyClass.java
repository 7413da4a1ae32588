package com.obmelia.drmagent.v2.internal.nativeplayer.proxy;

import com.obmelia.drmagent.v2.internal.DRMAgentImpl;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.TSSegmentInfo;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.response.ResponseData;
import com.obmelia.drmagent.v2.internal.nativeplayer.request.Request;
import com.obmelia.drmagent.v2.internal.subtitle.MediaSegment;
import com.obmelia.drmagent.v2.internal.subtitle.playlist.HlsPlaylist;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The local proxy a player reads a stream through: a loopback HTTP server answering each request
 * from its handlers, else with the original bytes. The output file is the stream's playlist with
 * every URI pointed at the proxy (for Smooth Streaming and DASH, the HLS playlist of their segments
 * that the player made).
 */
public final class ProxyClass {

    private static final String TAG = "ProxyClass";

    private final URL url;
    private final UUID streamId;
    private final List<AbstractRequestHandler> handlers = new ArrayList<AbstractRequestHandler>();
    private ServerSocket server;
    private File outputFile;

    /**
     * The proxy listens on a free loopback port; port, mode and downloadAndPlay are the native
     * proxy's settings, which this one does not need.
     */
    public ProxyClass(DRMAgentImpl agent, URL url, UUID streamId, int port, int mode, boolean downloadAndPlay) {
        this.url = url;
        this.streamId = streamId;
    }

    public final void addHandler(AbstractRequestHandler handler) {
        handlers.add(handler);
    }

    public final synchronized void start(HlsPlaylist playlist) throws Exception {
        if (server != null) {
            return;
        }
        server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        try {
            String base = "http://127.0.0.1:" + server.getLocalPort();
            StringBuilder out = new StringBuilder();
            String manifest;
            if (playlist != null && playlist.url == null) {
                // Smooth Streaming and DASH: the HLS playlist their player made of the stream
                manifest = "#EXTM3U\n";
                for (MediaSegment segment : playlist.segments) {
                    manifest += "#EXTINF:" + segment.getTotalDuration() + ",\n" + segment.getSegmentUrl() + "\n";
                }
                manifest += playlist.endList ? "#EXT-X-ENDLIST\n" : "";
            } else {
                manifest = new String(NativePlayer.fetch(url), "UTF-8");
            }
            for (String line : manifest.split("\r?\n")) {
                out.append(playlist == null || line.startsWith("#") || line.trim().isEmpty() ? line
                        : base + new URL(url, line.trim()).getFile()).append('\n');
            }
            outputFile = File.createTempFile("stream-" + streamId, playlist == null ? ".ism" : ".m3u8");
            FileOutputStream file = new FileOutputStream(outputFile);
            try {
                file.write(out.toString().getBytes("UTF-8"));
            } finally {
                file.close();
            }
        } catch (Exception e) {
            server.close();
            server = null;
            throw e;
        }
        final ServerSocket s = server;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!s.isClosed()) {
                    try {
                        serve(s.accept());
                    } catch (Exception e) {
                        DRMAgentRuntime.logDebug(TAG, "Proxy stopped: " + e.getMessage());
                    }
                }
            }
        }, "ProxyClass").start();
    }

    private void serve(Socket socket) throws Exception {
        try {
            String[] requestLine = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine().split(" ");
            // only the target's path and query are taken, so every request stays on the stream's server
            Request request = new Request(new URL(url, new URL(url, requestLine[1]).getFile()).toString());
            ResponseData response = new ResponseData();
            byte[] data = null;
            for (AbstractRequestHandler handler : handlers) {
                if (handler.handle(request, response)) {
                    data = TSSegmentInfo.take(response.dataReference);
                    break;
                }
            }
            if (data == null) {
                data = NativePlayer.fetch(new URL(request.url));
            }
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            out.write(data);
            out.flush();
        } finally {
            socket.close();
        }
    }

    public final synchronized void stop() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (Exception e) {
            DRMAgentRuntime.logDebug(TAG, "Error closing proxy: " + e.getMessage());
        }
        server = null;
        if (outputFile != null) {
            outputFile.delete();
        }
    }

    public final File getOutputFile() {
        return outputFile;
    }
}
