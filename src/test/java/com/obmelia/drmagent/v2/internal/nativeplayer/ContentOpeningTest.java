/*
 * Opens Smooth Streaming and HLS content served from a loopback HTTP server through the agent's
 * getDRMContent, then checks the parsed video levels, audio and subtitle tracks, live flag, DRM
 * scheme and rights, and that selections set on the content read back. Each test puts manifest
 * text into the served map before opening; the server answers any other path with 404, which the
 * failure test relies on. A PlayReady Protection element turns the Smooth manifest into protected
 * content whose rights are read with no licence acquired.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.internal.DrmTestSupport;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMContentState;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMRights;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Opening Smooth Streaming and HLS content through the SDK's public API, with manifests served on
 * loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentOpeningTest {

    /**
     * Maps a path to its body; only paths put here answer 200, anything else 404. Tests fill it
     * before opening content, and the server's threads read it.
     */
    private final Map<String, String> served = new HashMap<>();
    private HttpServer server;
    private String base;
    private DRMAgent agent;

    @Before
    public void setUp() throws Exception {
        // Binds a free loopback port chosen by the system; base carries the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = served.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? "no such file".getBytes() : body.getBytes(StandardCharsets.UTF_8);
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
        // Destroying the factory's instance lets the next setUp create a fresh agent; the server
        // stops at once.
        DRMAgent.DRMAgentFactory.destroyInstance();
        server.stop(0);
    }

    /**
     * 4 s of Smooth content: two 2 s chunks (20000000 units of 100 ns) in each video and audio
     * stream, one English TTML text stream with a single chunk covering all 40000000, then the
     * Protection element passed in, if any.
     */
    private static String smooth(String protection) {
        return DrmTestSupport.smooth(40000000, "<c d=\"20000000\"/><c d=\"20000000\"/>",
                "<StreamIndex Type=\"text\" Subtype=\"SUBT\" Name=\"subs_en\" Language=\"en\" Url=\"QualityLevels({bitrate})/Fragments(subs_en={start time})\">"
                + "<QualityLevel Index=\"0\" Bitrate=\"1000\" FourCC=\"TTML\"/><c d=\"40000000\"/></StreamIndex>" + protection);
    }

    private String protection() {
        // The licence URL points at this server's /licence, which is never put in served, so a
        // request for it would get 404.
        return DrmTestSupport.protection("<PROTECTINFO><KEYLEN>16</KEYLEN><ALGID>AESCTR</ALGID></PROTECTINFO>"
                + "<KID>AAAAAAAAAAAAAAAAAAAAAA==</KID><LA_URL>" + base + "/licence</LA_URL>");
    }

    private DRMContentImpl open(String path, DRMContentFormat format) {
        return (DRMContentImpl) agent.getDRMContent(URI.create(base + path), format);
    }

    /**
     * Both manifests list the 400000 bit/s 640x360 level before the 1200000 bit/s 1280x720 one,
     * and English before French, and the order must be kept. Selecting only the 720p level and the
     * French track must read back as set, and release must leave the content RELEASED. The
     * subtitle language is en for Smooth's text stream and de for the HLS subtitle group.
     */
    private static void assertTracksAndSelection(DRMContentImpl content, String subtitleLanguage) {
        List<DRMContent.VideoQualityLevel> levels = content.getVideoQualityLevels();
        assertEquals(2, levels.size());
        assertEquals(400000, levels.get(0).bitRate);
        assertEquals(640, levels.get(0).width);
        assertEquals(360, levels.get(0).height);
        assertEquals(1200000, levels.get(1).bitRate);
        assertEquals(720, levels.get(1).height);
        List<DRMContent.AudioTrack> audio = content.getAudioTracks();
        assertEquals(2, audio.size());
        assertEquals("en", audio.get(0).language);
        assertEquals("fr", audio.get(1).language);
        assertEquals(subtitleLanguage, content.getSubtitleTracks().get(0).language);

        content.setVideoQualityLevels(Collections.singletonList(levels.get(1)));
        assertEquals(Collections.singletonList(levels.get(1)), content.getSelectedVideoQualityLevels());
        content.setAudioTrack(audio.get(1));
        assertEquals("fr", content.getAudioTrack().language);
        content.release();
        assertEquals(DRMContentState.RELEASED, content.getDRMContentState());
    }

    @Test
    public void smoothStreamingOpensWithLevelsTracksAndSelection() {
        served.put("/movie/Manifest", smooth(""));
        DRMContentImpl content = open("/movie/Manifest", DRMContentFormat.SMOOTH_STREAMING);
        assertEquals(DRMContentFormat.SMOOTH_STREAMING, content.getDRMContentFormat());
        assertEquals(DRMScheme.CLEARTEXT, content.getDRMScheme());
        assertEquals(DRMContentState.CLOSED, content.getDRMContentState());
        assertFalse(content.isLive());
        // The text stream's Subtype is SUBT; the test expects it reported as the SUBTITLE track
        // type.
        assertEquals(DRMContent.SubtitleTrackType.SUBTITLE, content.getSubtitleTracks().get(0).type);
        assertTracksAndSelection(content, "en");
    }

    @Test
    public void hlsMasterPlaylistOpensWithLevelsTracksAndSelection() {
        // Two audio renditions and one German subtitle rendition, in groups that both variants
        // reference; of the media playlists, only low.m3u8 is served.
        served.put("/hls/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Francais\",LANGUAGE=\"fr\",URI=\"fr.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"Deutsch\",LANGUAGE=\"de\",URI=\"de.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=640x360,CODECS=\"avc1.4d401e,mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"sub\"\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1200000,RESOLUTION=1280x720,CODECS=\"avc1.64001f,mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"sub\"\nhigh.m3u8\n");
        // no EXT-X-ENDLIST: a live stream
        served.put("/hls/low.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:7\n#EXTINF:4.0,\ns7.ts\n#EXTINF:4.0,\ns8.ts\n");
        DRMContentImpl content = open("/hls/master.m3u8", DRMContentFormat.HTTP_LIVE_STREAMING);
        assertEquals(DRMContentFormat.HTTP_LIVE_STREAMING, content.getDRMContentFormat());
        assertEquals(DRMContentState.CLOSED, content.getDRMContentState());
        assertTrue(content.isLive());
        // CODECS avc1.64001f carries profile_idc 0x64 (100), H.264 High; the low variant's
        // avc1.4d401e is 0x4d (77), Main, so only index 1 is checked against the high profile.
        assertEquals(DRMContent.VideoProfile.H264_HIGH_PROFILE, content.getVideoQualityLevels().get(1).videoProfile);
        assertTracksAndSelection(content, "de");
    }

    @Test
    public void protectedSmoothStreamHasNoRights() {
        // The Protection element makes the scheme PLAYREADY; with no licence stored for this
        // content, the rights type is NO_RIGHTS.
        served.put("/drm/Manifest", smooth(protection()));
        DRMContent content = agent.getDRMContent(URI.create(base + "/drm/Manifest"), DRMContentFormat.SMOOTH_STREAMING);
        assertEquals(DRMScheme.PLAYREADY, content.getDRMScheme());
        assertEquals(DRMRights.DRMRightsType.NO_RIGHTS, content.getDRMRights().getRightsType());
        content.release();
    }

    @Test
    public void notAManifestFailsWithTheSdkError() {
        served.put("/page.html", "<html><body>Welcome</body></html>");
        // An HTML page served with status 200 fails to parse as either format, while an
        // unregistered path gets the server's 404 and must be reported as IO_HTTP_ERROR_NOT_FOUND,
        // not as a parse error.
        assertFails("/page.html", DRMContentFormat.SMOOTH_STREAMING, DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR);
        assertFails("/page.html", DRMContentFormat.HTTP_LIVE_STREAMING, DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR);
        assertFails("/gone/Manifest", DRMContentFormat.SMOOTH_STREAMING, DRMError.IO_HTTP_ERROR_NOT_FOUND);
        assertFails("/gone.m3u8", DRMContentFormat.HTTP_LIVE_STREAMING, DRMError.IO_HTTP_ERROR_NOT_FOUND);
    }

    /**
     * getVideoQualityLevels is called so that an error thrown while opening or when the levels are
     * first read lands in the catch; reaching fail means no DRMAgentException was raised. The path
     * is the assertion message.
     */
    private void assertFails(String path, DRMContentFormat format, DRMError expected) {
        try {
            agent.getDRMContent(URI.create(base + path), format).getVideoQualityLevels();
            fail(path + " opened as " + format);
        } catch (DRMAgentException e) {
            assertEquals(path, expected, e.getDRMError());
        }
    }
}
