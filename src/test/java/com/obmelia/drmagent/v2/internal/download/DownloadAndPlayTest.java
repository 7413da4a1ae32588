/*
 * Serves a Smooth Streaming manifest, a DASH MPD and HLS playlists from a loopback HTTP server,
 * then drives the agent's download manager against them and checks the listener's events, the
 * fragment requests counted by the server, the cache information and state, and the QoS
 * statistics. Each test opens content with open(), which enables Download & Play at the first
 * video level and clears the event list; download() then starts the download and polls until a
 * given event appears. A second open of the same URI must be served from the cache, so the request
 * counter stays where the download left it.
 */
package com.obmelia.drmagent.v2.internal.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.internal.DrmTestSupport;
import com.obmelia.drmagent.v2.DRMCacheInfo;
import com.obmelia.drmagent.v2.DRMCacheState;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.download.DownloadManager;
import com.obmelia.drmagent.v2.internal.DRMAgentImpl;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.v2.qos.QOSInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Download & Play of a clear Smooth Streaming stream (and of DASH and HLS ones) served on loopback, through the agent's download manager: events,
 * cache information, a second open from the cache, deletion, a failed fragment, and the QoS information it leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadAndPlayTest {

    /**
     * JUnit creates this folder before each test and deletes it after; setUp makes it the agent's
     * content cache path, so cached fragments do not outlive a test.
     */
    @Rule
    public TemporaryFolder cache = new TemporaryFolder();

    /**
     * Incremented on the HTTP server's threads for each fragment or segment request, whatever
     * status it is answered with; tests compare it before and after playback to show nothing was
     * fetched again.
     */
    private final AtomicInteger fragmentRequests = new AtomicInteger();
    /**
     * Appended to by the listener and read by await's polling loop; the copy-on-write list lets
     * reads and appends interleave without locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Read on the server's threads: a fragment whose path contains this text is answered with 404.
     * failedFragmentIsReportedAsAnError sets it before downloading.
     */
    private volatile String failing = "none";
    private HttpServer server;
    private URI uri;
    /**
     * Passed to getDRMContent by open(); the DASH and HLS tests change it together with uri.
     */
    private DRMContentFormat format = DRMContentFormat.SMOOTH_STREAMING;
    private DRMAgent agent;

    /**
     * Records each callback as a short string: started keeps its first count, error keeps the
     * DRMError, so tests can look for exact entries such as "error IO_HTTP_ERROR".
     */
    private final DownloadManager.DownloadEventListener listener = new DownloadManager.DownloadEventListener() {
        @Override public void started(DRMContent c, int a, int b, int d) { events.add("started " + a); }
        @Override public void segmentDownloaded(DRMContent c, int a, int v, int index, int total) { events.add("segment"); }
        @Override public void complete(DRMContent c, int audio, int video) { events.add("complete"); }
        @Override public void error(DRMContent c, DRMError error) { events.add("error " + error); }
        @Override public void stopped(DRMContent c, int a, int b, int d) { events.add("stopped"); }
    };

    @Before
    public void setUp() throws Exception {
        // Three chunks of 20000000 units of 100 ns, 2 s each, used by both the video and the audio
        // stream, so the Duration of 60000000 is 6 s and a one-level download fetches 3 + 3
        // fragments.
        String chunks = "<c d=\"20000000\"/><c d=\"20000000\"/><c d=\"20000000\"/>";
        byte[] manifest = ("<?xml version=\"1.0\"?><SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"60000000\">"
                + "<StreamIndex Type=\"video\" Name=\"video\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">"
                + "<QualityLevel Index=\"0\" Bitrate=\"400000\" FourCC=\"H264\" MaxWidth=\"640\" MaxHeight=\"360\"/>"
                + "<QualityLevel Index=\"1\" Bitrate=\"1200000\" FourCC=\"H264\" MaxWidth=\"1280\" MaxHeight=\"720\"/>" + chunks + "</StreamIndex>"
                + "<StreamIndex Type=\"audio\" Name=\"audio\" Language=\"en\" Url=\"QualityLevels({bitrate})/Fragments(audio={start time})\">"
                + "<QualityLevel Index=\"0\" Bitrate=\"128000\" FourCC=\"AACL\"/>" + chunks + "</StreamIndex></SmoothStreamingMedia>")
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port; uri is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .mpd or .m3u8 get the DASH or HLS text; every other path, fragment
            // paths included until the check below, starts with the Smooth manifest.
            byte[] body = path.endsWith(".mpd") ? DrmTestSupport.mpd().getBytes(StandardCharsets.UTF_8)
                    : path.endsWith(".m3u8") ? hls(path).getBytes(StandardCharsets.UTF_8) : manifest;
            int status = 200;
            // Media requests get 1000 zero bytes in place of the manifest body and are counted
            // before the status is chosen, so a 404 still counts.
            if (path.contains("Fragments(") || path.endsWith(".m4s") || path.endsWith(".ts")) {
                fragmentRequests.incrementAndGet();
                body = new byte[1000];
                status = path.contains(failing) ? 404 : 200;
            }
            // The length is sent ahead of the body, so both the status and the array must be
            // settled before this call.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/ss/Manifest");
        // The cache path must point at the temporary folder before any download; QoS is switched
        // on because the first test reads its statistics.
        agent = DrmTestSupport.exoplayerAgent(config -> {
            config.setContentCachePath(cache.getRoot().getPath());
            config.setQosEnabled(true);
        });
    }

    @After
    public void tearDown() {
        // The factory keeps the agent between calls, so it is destroyed here before the next setUp
        // creates another; the server stops with no delay.
        DRMAgent.DRMAgentFactory.destroyInstance();
        server.stop(0);
    }

    private DownloadManager downloads() {
        return ((DRMAgentImpl) agent).getDownloadManager();
    }

    /**
     * Each round idles the Robolectric main looper, so callbacks posted to it run, then sleeps 20
     * ms; after at most 500 rounds (about 10 s) the assertion fails, listing the events seen.
     */
    private static void await(List<String> events, String last) throws InterruptedException {
        for (int i = 0; i < 500 && !events.contains(last); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(events + " ends with " + last, events.contains(last));
    }

    /**
     * Level 0 is the 400000 bit/s level of the Smooth manifest. The listener is set before any
     * download starts, and the events are cleared last so entries from an earlier open cannot
     * satisfy await.
     */
    private DRMContent open() {
        DRMContent content = agent.getDRMContent(uri, format);
        DRMContent.DownloadAndPlayRequest request = new DRMContent.DownloadAndPlayRequest();
        request.videoQualityLevel = content.getVideoQualityLevels().get(0);
        content.enableDownloadAndPlay(request);
        content.setDownloadEventListener(listener);
        events.clear();
        return content;
    }

    private DRMContent download(String last) throws InterruptedException {
        DRMContent content = open();
        downloads().download(content);
        await(events, last);
        return content;
    }

    @Test
    public void downloadsThenPlaysFromTheCacheAndDeletes() throws Exception {
        DRMContent content = download("complete");
        assertTrue(events.get(0), events.get(0).startsWith("started"));
        assertTrue(events.contains("segment"));
        int fetched = fragmentRequests.get();
        // Three video chunks of the chosen level plus three audio chunks; the 1200000 level is
        // never fetched.
        assertEquals(6, fetched);

        DRMCacheInfo info = content.getDRMCacheInfo();
        // 6000 ms is the manifest's Duration: 60000000 × 100 ns.
        assertEquals(6000, info.getDurationCached());
        assertEquals(400000, info.getCachedVideoQualityLevel().bitRate);
        assertEquals(DRMCacheState.COMPLETE, downloads().getCacheState(uri));

        // the download's fragments are in the content's QoS information
        QOSInfo.PlaybackStatistics stats = ((DRMAgentImpl) agent).getQOSManager().getPlaybackStatistics(((DRMContentImpl) content).getSessionID());
        assertEquals(3, stats.segmentsDownloadedFromCdn.size());
        assertEquals(2000, stats.segmentsDownloadedFromCdn.get(0).mediaFragment.dataSize);
        content.release();

        // a second open plays from the cache (its download finds everything there): nothing more is fetched
        DRMContent again = open();
        // play waits for completion and checks that this content's download also reported
        // complete; the counter must not have moved since the first download.
        MediaPlayer player = play(again);
        assertEquals(fetched, fragmentRequests.get());
        QOSInfo.PlaybackStatistics played = ((DRMAgentImpl) agent).getQOSManager().getPlaybackStatistics(((DRMContentImpl) again).getSessionID());
        assertEquals(400000, played.bitrateSwitches.get(0).newBitrate);
        player.release();
        again.release();

        // clearCachedData returns true once it has removed the data; afterwards both the manager's
        // state for the URI and the content's own flag show nothing cached.
        assertTrue(downloads().clearCachedData(uri));
        assertEquals(DRMCacheState.NONE, downloads().getCacheState(uri));
        assertFalse(again.hasCachedData());
    }

    /** Plays the content to its end, after its download has completed. */
    private MediaPlayer play(DRMContent content) throws InterruptedException {
        MediaPlayer player = content.retrieveMediaPlayer(RuntimeEnvironment.getApplication());
        player.setOnCompletionListener(mp -> events.add("played"));
        player.prepareAsync();
        player.setOnPreparedListener(MediaPlayer::start);
        await(events, "played");
        // By the end of playback, the Download & Play download of this content must also have
        // reported complete.
        assertTrue(events.contains("complete"));
        return player;
    }

    @Test
    public void dashDownloadsThenPlaysWithNoFurtherSegmentRequest() throws Exception {
        // Resolving an absolute path keeps the scheme, host and port but replaces /ss/Manifest, so
        // the server answers with DrmTestSupport.mpd().
        uri = uri.resolve("/dash/stream.mpd");
        format = DRMContentFormat.MPEG_DASH;
        // The MPD lasts 2 s in segments of 500 ms at timescale 1000, so each downloaded
        // representation has 2000 / 500 = 4 segments.
        download("complete").release();
        assertEquals(8, fragmentRequests.get()); // the 640x360 video's and the English audio's four segments
        DRMContent again = open();
        play(again).release();
        assertEquals(8, fragmentRequests.get());
        again.release();
    }

    /** An HLS master playlist of one variant (its audio muxed in), or that variant's two segments. */
    private static String hls(String path) {
        // A path ending in master.m3u8 gets the one-variant master; any other .m3u8 path,
        // video.m3u8 included, gets the two-segment media playlist that ends with EXT-X-ENDLIST.
        return path.endsWith("master.m3u8") ? "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=640x360\nvideo.m3u8\n"
                : "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nv0.ts\n#EXTINF:2,\nv1.ts\n#EXT-X-ENDLIST\n";
    }

    @Test
    public void hlsWithItsAudioInTheVariantDownloads() throws Exception {
        uri = uri.resolve("/hls/master.m3u8");
        format = DRMContentFormat.HTTP_LIVE_STREAMING;
        DRMContent content = download("complete");
        assertTrue(events.toString(), events.stream().noneMatch(e -> e.startsWith("error")));
        // Exactly two media requests, v0.ts and v1.ts: each segment of the variant is fetched once
        // and nothing else is requested as media.
        assertEquals(2, fragmentRequests.get());
        content.release();
    }

    @Test
    public void failedFragmentIsReportedAsAnError() throws Exception {
        // The second video chunk starts at 20000000, after the first 2 s chunk, so only its
        // request gets 404; the first chunk and the audio succeed.
        failing = "Fragments(video=20000000)";
        // The download is awaited until stopped, not complete; the error must have been reported,
        // and what was fetched before it leaves the cache PARTIAL.
        DRMContent content = download("stopped");
        assertTrue(events.toString(), events.contains("error " + DRMError.IO_HTTP_ERROR));
        assertEquals(DRMCacheState.PARTIAL, downloads().getCacheState(uri));
        content.release();
    }
}
