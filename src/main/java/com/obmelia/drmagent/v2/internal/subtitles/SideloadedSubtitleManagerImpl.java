/*
 * Fronts a SubtitleManager for side-loaded subtitles: each operation checks its arguments, then
 * passes the work to the manager given at construction. Subtitles arrive either as a ready list or
 * as a raw stream, which is read fully into a byte array and handed over with a play position. The
 * separate subtitleTrack field is only stored and returned by its setter and getter; no other
 * method reads it.
 */
package com.obmelia.drmagent.v2.internal.subtitles;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMContent.SubtitleTrack;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.subtitle.SubtitleManager;
import com.obmelia.drmagent.v2.subtitles.SideloadedSubtitleManager;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.io.InputStream;
import java.util.List;

/**
 * Provides side-loaded subtitle management: adding subtitles to a subtitle track and clearing the subtitles of a
 * track.
 */
public final class SideloadedSubtitleManagerImpl implements SideloadedSubtitleManager {

    /**
     * The current subtitle track.
     * 
     * @see #setSubtitleTrack(SubtitleTrack)
     * @see #getSubtitleTrack()
     */
    private SubtitleTrack subtitleTrack = DRMContent.noneSubtitleTrack;

    private SubtitleManager subtitleManager;

    /**
     * Rejects a null manager up front, since every other method delegates to it.
     */
    public SideloadedSubtitleManagerImpl(SubtitleManager subtitleManager) {
        DRMAgentRuntime.assertNotNull("subtitleManager", subtitleManager);
        this.subtitleManager = subtitleManager;
    }

    @Override
    public final boolean hasSideloadedSubtitleTracks() {
        return subtitleManager.hasActiveTrack();
    }

    /**
     * Adds the given subtitles to the subtitle track.
     * 
     * @see SideloadedSubtitleManager#addSubtitles(SubtitleTrack, List)
     */
    @Override
    public final void addSubtitles(SubtitleTrack subtitleTrack, List<Subtitle> subtitles) {

        DRMAgentRuntime.assertNotNull("subtitleTrack", subtitleTrack);

        DRMAgentRuntime.assertNotNull("subtitleManager", this.subtitleManager);

        // The list itself is not checked here and goes to the manager as given, along with a true
        // flag.
        this.subtitleManager.addSubtitles(subtitleTrack, subtitles, true);
    }

    @Override
    public final void addSubtitles(DRMContent.SubtitleTrack subtitleTrack, InputStream is, long playPosition) {

        DRMAgentRuntime.assertNotNull("subtitleTrack", subtitleTrack);

        // A fourCC is required only for the stream form; the list form does not check it.
        DRMAgentRuntime.assertNotNull("subtitleTrack.fourCC", subtitleTrack.fourCC);

        DRMAgentRuntime.assertNotNull("subtitleManager", this.subtitleManager);

        byte[] data;
        // The whole stream is buffered before the manager sees it; an IOException becomes a
        // DRMAgentException with DRMError.IO_ERROR, keeping the original exception as its cause.
        try {
            data = DRMAgentNativeBridge.readBytes(is);
        } catch (java.io.IOException e) {
            throw new DRMAgentException("Error reading subtitles: " + e.getMessage(), DRMError.IO_ERROR, e);
        }

        subtitleManager.loadSideloadedSubtitles(subtitleTrack, data, playPosition);
    }

    /**
     * Clears the subtitles of the specified subtitle track, logging when the track is not found.
     * 
     * @param subtitleTrack A subtitle track to remove.
     */
    @Override
    public final void clearSubtitles(DRMContent.SubtitleTrack subtitleTrack) {

        DRMAgentRuntime.assertNotNull("subtitleManager", this.subtitleManager);

        // A missing track is not an error: it is only logged with the track's toString, and the
        // call returns normally.
        if (!subtitleManager.removeTrack(subtitleTrack))
            DRMAgentRuntime.log("SideloadedSubtitleManager", "SubtitleTrack was not found - " + subtitleTrack.toString(), new Object[0]);
    }

    public final void setSubtitleTrack(SubtitleTrack subtitleTrack) {
        this.subtitleTrack = subtitleTrack;
    }

    public final SubtitleTrack getSubtitleTrack() {
        return subtitleTrack;
    }

}
