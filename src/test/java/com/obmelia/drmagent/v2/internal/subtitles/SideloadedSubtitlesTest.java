/*
 * Feeds sideloaded SRT and TTML subtitle bytes into a SubtitleManager through
 * SideloadedSubtitleManagerImpl, then checks which cue text it returns at given playback times in
 * milliseconds. Each test loads a track with load and looks it up with textAt, using the returned
 * track object as the key.
 */
package com.obmelia.drmagent.v2.internal.subtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.subtitle.SubtitleManager;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

/**
 * Sideloaded subtitle files, as DRMContentImpl hands out their manager: the cues come at their times.
 */
@RunWith(RobolectricTestRunner.class)
public class SideloadedSubtitlesTest {

    private final SubtitleManager subtitles = new SubtitleManager();
    /**
     * The sideloaded manager wraps the same SubtitleManager that textAt reads; with two instances
     * the loaded cues would never be found.
     */
    private final SideloadedSubtitleManagerImpl sideloaded = new SideloadedSubtitleManagerImpl(subtitles);

    /**
     * The last argument shifts every cue in the file, so a file loaded at 10000 shows its 1 s cue
     * at 11 s.
     */
    private DRMContent.SubtitleTrack load(String name, DRMContent.FourCC fourCC, byte[] file, long at) {
        DRMContent.SubtitleTrack track = new DRMContent.SubtitleTrack("en", name, DRMContent.SubtitleTrackType.SUBTITLE,
                Collections.<String, String>emptyMap(), fourCC);
        sideloaded.addSubtitles(track, new ByteArrayInputStream(file), at);
        return track;
    }

    private String textAt(DRMContent.SubtitleTrack track, long time) {
        Subtitle cue = subtitles.getSubtitleAt(track, time);
        return cue == null ? null : cue.getText();
    }

    @Test
    public void srtCuesComeAtTheirTimesInUtf8AndUtf16() {
        // Cue 1 covers 1000 to 2500 ms and cue 2 covers 3000 to 4000 ms, so 2700 falls between
        // them; the asserts show the italic tags dropped and the bar turned into a CRLF break.
        String srt = "1\r\n00:00:01,000 --> 00:00:02,500\r\nHello <i>there</i>\r\n\r\n2\r\n00:00:03,000 --> 00:00:04,000\r\nSecond|line\r\n";
        DRMContent.SubtitleTrack utf8 = load("utf8", DRMContent.FourCC.SRT, srt.getBytes(StandardCharsets.UTF_8), 0);
        assertEquals("Hello there", textAt(utf8, 1500));
        assertNull(textAt(utf8, 2700));
        assertEquals("Second\r\nline", textAt(utf8, 3500));

        // a UTF-16LE file without byte order mark, loaded at 10 s
        byte[] utf16 = srt.replace("Hello", "H\u00e9llo").getBytes(StandardCharsets.UTF_16LE);
        DRMContent.SubtitleTrack wide = load("utf16", DRMContent.FourCC.SRT, utf16, 10000);
        // Loaded at 10000, cue 1 runs from 11000 to 12500, so 1500 comes before any cue; 13000 is
        // the first instant of cue 2 and counts as covered.
        assertNull(textAt(wide, 1500));
        assertEquals("H\u00e9llo there", textAt(wide, 11500));
        assertEquals("Second\r\nline", textAt(wide, 13000));
    }

    @Test
    public void ttmlParagraphsComeAtTheirTimes() {
        // Paragraph times add to the div's begin, so the first runs from 1.5 to 3 s and the second
        // from 5 to 6.5 s; 1000, 3500 and 6600 are empty, and the br becomes a newline.
        String ttml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:tts=\"http://www.w3.org/ns/ttml#styling\">"
                + "<head><styling><style xml:id=\"s1\" tts:color=\"yellow\"/></styling></head><body><div begin=\"00:00:01.000\">"
                + "<p begin=\"00:00:00.500\" end=\"00:00:02.000\" style=\"s1\">Good <span tts:fontStyle=\"italic\">evening</span></p>"
                + "<p begin=\"4s\" dur=\"1500ms\">One<br/>Two</p></div></body></tt>";
        DRMContent.SubtitleTrack track = load("ttml", DRMContent.FourCC.TTML, ttml.getBytes(StandardCharsets.UTF_8), 0);
        assertNull(textAt(track, 1000));
        assertEquals("Good evening", textAt(track, 2000));
        assertNull(textAt(track, 3500));
        assertEquals("One\nTwo", textAt(track, 6000));
        assertNull(textAt(track, 6600));

        // the same file on a phone set to Turkish, whose upper case of "italic" is "\u0130TAL\u0130C"
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr"));
        try {
            assertEquals("Good evening", textAt(load("tr", DRMContent.FourCC.TTML, ttml.getBytes(StandardCharsets.UTF_8), 0), 2000));
        } finally {
            // Restored in finally, so a failed assert does not leave Turkish as the default for
            // later tests.
            Locale.setDefault(locale);
        }
    }
}
