package com.obmelia.drmagent.v2.internal.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.internal.DrmTestSupport;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Clear Smooth Streaming, HLS, DASH and MP4 streams, served on loopback, played through the SDK's
 * MediaPlayer (retrieveMediaPlayer) on the stand-in of the bundled player, and through the local
 * proxy on the stand-in of the default players: four media chunks of half a second each, two audio
 * languages.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final Map<String, String> served = new HashMap<>();
    private final List<String> requested = Collections.synchronizedList(new ArrayList<>());
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private String base;
    private DRMAgent agent;
    private DRMContent content;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            String body = served.containsKey(path) ? served.get(path) : path.contains("Fragments(") || path.endsWith(".m4s") || path.endsWith(".ts") && !path.contains("missing") ? "media " + path : null;
            byte[] bytes = body == null ? "no such file".getBytes() : body.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        agent = DrmTestSupport.exoplayerAgent(config -> { });
    }

    @After
    public void tearDown() {
        DRMAgent.DRMAgentFactory.destroyInstance();
        server.stop(0);
    }

    private static String smooth(String protection) {
        return DrmTestSupport.smooth(20000000, "<c d=\"5000000\"/><c d=\"5000000\"/><c d=\"5000000\"/><c d=\"5000000\"/>", protection);
    }

    private void serveHls(String segment) {
        served.put("/hls/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Francais\",LANGUAGE=\"fr\",URI=\"fr.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=640x360,AUDIO=\"aud\"\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1200000,RESOLUTION=1280x720,AUDIO=\"aud\"\nhigh.m3u8\n");
        for (String name : new String[] {"low", "high", "en", "fr"}) {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < 4; i++) {
                playlist.append("#EXTINF:0.5,\n").append(name).append(segment).append(i).append(".ts\n");
            }
            served.put("/hls/" + name + ".m3u8", playlist.append("#EXT-X-ENDLIST\n").toString());
        }
    }

    private MediaPlayer player(String path, DRMContentFormat format) {
        content = agent.getDRMContent(URI.create(base + path), format);
        MediaPlayer player = content.retrieveMediaPlayer(RuntimeEnvironment.getApplication());
        Listener listener = new Listener();
        player.setOnPreparedListener(listener);
        player.setOnBufferingUpdateListener(listener);
        player.setOnInfoListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
        player.setOnVideoSizeChangedListener(listener);
        player.setOnSeekCompleteListener(listener);
        return player;
    }

    /** prepare, play, pause, seek, change the audio language, play to the end, stop, release. */
    private void playThrough(MediaPlayer player, String frenchAudio) throws Exception {
        player.prepareAsync();
        waitFor("prepared", () -> events.contains("prepared"));
        assertTrue(player.getVideoWidth() > 0);
        assertEquals(2000, player.getDuration());

        player.start();
        waitFor("position", () -> player.getCurrentPosition() > 200);
        assertTrue(player.isPlaying());
        player.pause();
        long paused = player.getCurrentPosition();
        Thread.sleep(100);
        idle();
        assertEquals(paused, player.getCurrentPosition());

        player.seekTo(1000);
        waitFor("seek complete", () -> events.contains("seek complete"));
        assertTrue(player.getCurrentPosition() >= 1000);

        player.setAudioTrack(content.getAudioTracks().get(1));
        player.start();
        waitFor("completion", () -> events.contains("completion"));
        assertEquals(2000, player.getCurrentPosition());
        assertTrue(requested.stream().anyMatch(p -> p.contains(frenchAudio)));
        player.stop();
        player.release();
        assertTrue(events.toString(), events.stream().noneMatch(e -> e.startsWith("error")));
    }

    @Test
    public void smoothStreamPlays() throws Exception {
        served.put("/movie/Manifest", smooth(""));
        playThrough(player("/movie/Manifest", DRMContentFormat.SMOOTH_STREAMING), "audio_fr");
    }

    @Test
    public void hlsStreamPlays() throws Exception {
        serveHls("-");
        playThrough(player("/hls/master.m3u8", DRMContentFormat.HTTP_LIVE_STREAMING), "/hls/fr-");
    }

    /** With bandwidth estimation on, a media playlist (no variants, so no quality levels) still gets its player. */
    @Test(timeout = 60000)
    public void hlsMediaPlaylistGetsItsPlayerWithBandwidthEstimation() {
        DRMAgent.DRMAgentFactory.destroyInstance();
        agent = DrmTestSupport.exoplayerAgent(config -> config.getDeviceProperties().put("bandwidth.estimate.enabled", "true"));
        serveHls("-");
        content = agent.getDRMContent(URI.create(base + "/hls/low.m3u8"), DRMContentFormat.HTTP_LIVE_STREAMING);
        assertTrue(content.getVideoQualityLevels().isEmpty());
        content.retrieveMediaPlayer(RuntimeEnvironment.getApplication()).release();
    }

    /** An MP4 box: its size, type and content (bytes as ISO-8859-1 characters). */
    private static String box(String type, String... content) {
        String body = String.join("", content);
        return new String(ByteBuffer.allocate(4).putInt(8 + body.length()).array(), StandardCharsets.ISO_8859_1) + type + body;
    }

    /** A clear 2 s MP4 with one 640x360 video track, unfragmented and fragmented, both play to the end. */
    @Test
    public void mp4AndFragmentedMp4Play() throws Exception {
        String header = box("mvhd", "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\u0003\u00e8\0\0\u0007\u00d0", "\0".repeat(80))
                + box("trak", box("tkhd", "\0".repeat(76), "\u0002\u0080\0\0\u0001\u0068\0\0"), box("mdia", box("hdlr", "\0".repeat(8), "vide", "\0".repeat(13))));
        served.put("/plain.mp4", box("ftyp", "isom\0\0\0\0") + box("moov", header) + box("mdat", "video"));
        served.put("/fragmented.piff", box("ftyp", "piff\0\0\0\0") + box("moov", header, box("mvex", box("trex", "\0".repeat(24))))
                + box("moof", box("mfhd", "\0\0\0\0\0\0\0\u0001"), box("traf", box("tfhd", "\0\0\0\0\0\0\0\u0001"))) + box("mdat", "video"));
        for (String path : new String[] {"/plain.mp4", "/fragmented.piff"}) {
            events.clear();
            MediaPlayer player = player(path, path.endsWith(".mp4") ? DRMContentFormat.MP4 : DRMContentFormat.PIFF);
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
            waitFor("completion", () -> events.contains("completion"));
            assertEquals(2000, player.getDuration());
            assertTrue(events.toString(), events.stream().noneMatch(e -> e.startsWith("error")));
            player.release();
            content.release();
        }
    }

    @Test
    public void dashStreamPlays() throws Exception {
        served.put("/dash/stream.mpd", DrmTestSupport.mpd());
        playThrough(player("/dash/stream.mpd", DRMContentFormat.MPEG_DASH), "/dash/a_fr/");
    }

    /**
     * With no player property (NEXPLAYER) and with NXP_LIFEVIBES, the player reads the local proxy's output; the
     * proxy (the SDK, by its user agent) fetches the segments, DASH's through its DashRequestHandler.
     */
    @Test
    public void proxyPlayersPlayDashSmoothAndHlsThroughTheLocalProxy() throws Exception {
        served.put("/dash/stream.mpd", DrmTestSupport.mpd());
        served.put("/movie/Manifest", smooth(""));
        serveHls("-");
        for (String type : new String[] {null, "NXP_LIFEVIBES"}) {
            DRMAgent.DRMAgentFactory.destroyInstance();
            agent = DrmTestSupport.agent(config -> {
                config.setUserAgent("SDK");
                if (type != null) {
                    config.getDeviceProperties().put("general.selected-media-player", type);
                }
            });
            for (String[] stream : new String[][] {{"/dash/stream.mpd", "MPEG_DASH", "/dash/v400/4.m4s"},
                    {"/movie/Manifest", "SMOOTH_STREAMING", "/movie/QualityLevels(400000)/Fragments(video=15000000)"},
                    {"/hls/master.m3u8", "HTTP_LIVE_STREAMING", "/hls/low-3.ts"}}) {
                events.clear();
                MediaPlayer player = player(stream[0], DRMContentFormat.valueOf(stream[1]));
                player.prepareAsync();
                waitFor("prepared", () -> events.contains("prepared"));
                assertEquals(2000, player.getDuration());
                player.start();
                waitFor("completion", () -> events.contains("completion"));
                assertEquals(2000, player.getCurrentPosition());
                assertTrue(type + " " + requested, requested.contains(stream[2] + " SDK"));
                player.release();
                content.release();
            }
        }
    }

    @Test
    public void streamThatCannotBeFetchedReportsAnError() throws Exception {
        serveHls("-missing-");
        MediaPlayer player = player("/hls/master.m3u8", DRMContentFormat.HTTP_LIVE_STREAMING);
        player.prepareAsync();
        waitFor("error", () -> events.contains("error MEDIA_ERROR_IO"));
        assertTrue(events.toString(), !events.contains("prepared"));
        player.release();
    }

    @Test
    public void protectedStreamWithoutLicenceStopsWithTheRightsError() {
        served.put("/drm/Manifest", smooth(protection()));
        try {
            agent.getDRMContent(URI.create(base + "/drm/Manifest"), DRMContentFormat.SMOOTH_STREAMING)
                    .retrieveMediaPlayer(RuntimeEnvironment.getApplication());
            fail("a player without a licence");
        } catch (DRMAgentException e) {
            assertEquals(DRMError.INVALID_STATE, e.getDRMError());
            assertTrue(e.getMessage(), e.getMessage().startsWith("No rights"));
        }
        assertTrue(requested.toString(), requested.stream().noneMatch(p -> p.contains("Fragments(")));
    }

    private String protection() {
        return DrmTestSupport.protection("<PROTECTINFO><KEYLEN>16</KEYLEN><ALGID>AESCTR</ALGID></PROTECTINFO>"
                + "<KID>AAAAAAAAAAAAAAAAAAAAAA==</KID><LA_URL>" + base + "/licence</LA_URL>");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what + "; events: " + events + "; requested: " + requested);
            }
            idle();
            Thread.sleep(10);
        }
    }

    private final class Listener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnSeekCompleteListener {
        @Override public void onPrepared(MediaPlayer mp) { events.add("prepared"); }
        @Override public void onBufferingUpdate(MediaPlayer mp, int percent) { events.add("buffered " + percent); }
        @Override public boolean onInfo(MediaPlayer mp, int what, int extra) { events.add("info " + what); return true; }
        @Override public boolean onInfo(MediaPlayer mp, MediaPlayer.OnInfoEventType type, Object extra) { events.add("info " + type); return true; }
        @Override public void onCompletion(MediaPlayer mp) { events.add("completion"); }
        @Override public boolean onError(MediaPlayer mp, int what, int extra) { events.add("error " + what); return true; }
        @Override public boolean onError(MediaPlayer mp, MediaPlayer.OnErrorEventType type, Object extra) { events.add("error " + type); return true; }
        @Override public void onVideoSizeChanged(MediaPlayer mp, int width, int height) { events.add("size " + width + "x" + height); }
        @Override public void onSeekComplete(MediaPlayer mp) { events.add("seek complete"); }
    }
}
