package com.obmelia.drmagent.v2.internal;

import android.util.Base64;
import android.util.Pair;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentConfiguration;
import com.obmelia.drmagent.v2.PKIType;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.Consumer;

/** What the SDK's tests make alike: a protected manifest's header and an agent to open content. */
public final class DrmTestSupport {
    private DrmTestSupport() {
    }

    /** A Smooth Streaming Protection element: a PlayReady object holding one WRMHEADER with this DATA. */
    public static String protection(String data) {
        byte[] xml = ("<WRMHEADER xmlns=\"http://schemas.microsoft.com/DRM/2007/03/PlayReadyHeader\" version=\"4.0.0.0\"><DATA>"
                + data + "</DATA></WRMHEADER>").getBytes(StandardCharsets.UTF_16LE);
        ByteBuffer pro = ByteBuffer.allocate(10 + xml.length).order(ByteOrder.LITTLE_ENDIAN);
        pro.putInt(10 + xml.length).putShort((short) 1).putShort((short) 1).putShort((short) xml.length).put(xml);
        return "<Protection><ProtectionHeader SystemID=\"9A04F079-9840-4286-AB92-E65BE0885F95\">"
                + Base64.encodeToString(pro.array(), Base64.NO_WRAP) + "</ProtectionHeader></Protection>";
    }

    /**
     * A Smooth Streaming manifest lasting duration (in 100 ns): video at 640x360 and 1280x720, English and French
     * audio, each stream in these chunks; then more (further streams, a Protection element).
     */
    public static String smooth(long duration, String chunks, String more) {
        return "<?xml version=\"1.0\"?><SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"" + duration + "\">"
                + "<StreamIndex Type=\"video\" Name=\"video\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">"
                + "<QualityLevel Index=\"0\" Bitrate=\"400000\" FourCC=\"H264\" MaxWidth=\"640\" MaxHeight=\"360\"/>"
                + "<QualityLevel Index=\"1\" Bitrate=\"1200000\" FourCC=\"H264\" MaxWidth=\"1280\" MaxHeight=\"720\"/>" + chunks + "</StreamIndex>"
                + audio("en", chunks) + audio("fr", chunks) + more + "</SmoothStreamingMedia>";
    }

    private static String audio(String language, String chunks) {
        return "<StreamIndex Type=\"audio\" Name=\"audio_" + language + "\" Language=\"" + language + "\" Url=\"QualityLevels({bitrate})/Fragments(audio_"
                + language + "={start time})\"><QualityLevel Index=\"0\" Bitrate=\"128000\" FourCC=\"AACL\"/>" + chunks + "</StreamIndex>";
    }

    /** A static MPD of 2 s in segments of 0.5 s: video at 640x360 and 1280x720, English and French audio. */
    public static String mpd() {
        return "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT2S\"><Period>"
                + "<AdaptationSet mimeType=\"video/mp4\" codecs=\"avc1.4d401f\">" + SEGMENTS
                + "<Representation id=\"v400\" bandwidth=\"400000\" width=\"640\" height=\"360\"/>"
                + "<Representation id=\"v1200\" bandwidth=\"1200000\" width=\"1280\" height=\"720\"/></AdaptationSet>"
                + dashAudio("en") + dashAudio("fr") + "</Period></MPD>";
    }

    private static final String SEGMENTS = "<SegmentTemplate timescale=\"1000\" duration=\"500\" initialization=\"$RepresentationID$/init.mp4\""
            + " media=\"$RepresentationID$/$Number$.m4s\"/>";

    private static String dashAudio(String language) {
        return "<AdaptationSet mimeType=\"audio/mp4\" codecs=\"mp4a.40.2\" lang=\"" + language + "\">" + SEGMENTS
                + "<Representation id=\"a_" + language + "\" bandwidth=\"128000\"/></AdaptationSet>";
    }

    /** An agent made without credentials, playing through ExoPlayer, with the caller's further settings. */
    public static DRMAgent exoplayerAgent(Consumer<DRMAgentConfiguration> settings) {
        return agent(config -> {
            config.getDeviceProperties().put("general.selected-media-player", "EXOPLAYER");
            settings.accept(config);
        });
    }

    /** An agent made without credentials, with the caller's settings (no media player chosen: the SDK's default). */
    public static DRMAgent agent(Consumer<DRMAgentConfiguration> settings) {
        DRMAgent agent = DRMAgent.DRMAgentFactory.createInstance(new DRMAgent.DRMAgentFactory.DRMAgentInstanceCreationRequest(
                RuntimeEnvironment.getApplication(), new byte[0], new ArrayList<Pair<PKIType, InputStream>>()));
        DRMAgentConfiguration config = agent.getDRMAgentConfiguration();
        settings.accept(config);
        agent.setDRMAgentConfiguration(config);
        return agent;
    }
}
