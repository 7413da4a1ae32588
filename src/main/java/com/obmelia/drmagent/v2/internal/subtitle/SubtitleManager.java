/*
 * Stores parsed subtitles per track and shows them on a SubtitlePlayer as playback moves. Loading
 * goes through loadSideloadedSubtitles or addSubtitles into injectSubtitles, which merges a batch
 * into the track's list in start order and wakes the worker. The worker thread launched by start
 * polls the player's track and position, finds the covering cue through getSubtitleAt using a
 * shared cursor, and sleeps until that cue ends. listLock is held around list edits and cursor
 * moves, and stateLock around starting and stopping the thread. reset stops the worker, so start
 * must be called again after it.
 */
package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.subtitles.Interval;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class SubtitleManager
{

    /**
     * Each known track's cue list and active flag. injectSubtitles replaces entries, and reset and
     * removeTrack prune them.
     */
    private Map<DRMContent.SubtitleTrack, TrackState> tracks = new HashMap<DRMContent.SubtitleTrack, TrackState>();

    private SubtitlePlayer source;
    /**
     * A per-id record of offsets already loaded, filled and queried by callers through
     * addLoadedOffset and hasLoadedOffset, and cleared by reset.
     */
    private Map<String, Set<Long>> loadedOffsets = new HashMap<String, Set<Long>>();
    private boolean running = true;
    /**
     * Cues whose interval is a key here are filtered out of new batches in injectSubtitles; reset
     * clears the map.
     */
    private Map<Interval, Subtitle> subtitlesByInterval = new HashMap<Interval, Subtitle>();
    // name of the track whose subtitles were loaded last
    private String currentTrackId = null;

    public Thread workerThread;

    /**
     * Volatile, so a change made on another thread is seen on the worker's next pass. While it is
     * true, the worker shows the empty subtitle and sleeps 25 seconds per pass.
     */
    private volatile boolean suppressed = false;

    /**
     * Search cursor into the current track's list, kept between getSubtitleAt calls so that
     * forward playback resumes near the last hit. It is reset to 0 when a cue is removed and on
     * reset.
     */
    private int currentIndex = 0;
    private Lock listLock = new ReentrantLock();
    private Lock stateLock = new ReentrantLock();

    // Track if one at least is enabled
    public final boolean hasActiveTrack()
    {
        for (Map.Entry<DRMContent.SubtitleTrack, TrackState> track : tracks.entrySet())
        {
            if (track.getValue().active)
            {
                return true;
            }
        }

        return false;
    }

    public final List<DRMContent.SubtitleTrack> getActiveTracks() throws Exception
    {
        List<DRMContent.SubtitleTrack> activeTracks = new ArrayList<DRMContent.SubtitleTrack>();

        for (Map.Entry<DRMContent.SubtitleTrack, TrackState> track : tracks.entrySet())
        {
            if (track.getValue().active)
            {
                activeTracks.add(track.getKey());
            }
        }

        return activeTracks;
    }

    /**
     * Loop run by workerThread until running is false. An interrupt only cuts a sleep short, which
     * is how setSource, injectSubtitles and stop make it re-read its state at once.
     */
    private final class SubtitleWorker implements Runnable
    {
        @Override
        public final void run()
        {
            // The cue last shown; it exists only inside this loop and is not visible to other
            // methods.
            Subtitle current = null;
            long duration = 500;
            long millis = -1;

            while (running)
            {
                try
                {
                    DRMContent.SubtitleTrack curTrack = source != null ? source.getCurrentTrack() : null;
                    List<Subtitle> subtitles = getSubtitles(curTrack);

                    if (source != null && !subtitles.isEmpty() && !suppressed)
                    {
                        millis = source.getPosition();

                        Subtitle newSubtitle = null;

                        // the player might not know the position yet
                        if (millis >= 0)
                        {
                            if (current != null && current.getInterval().contains(millis))
                            {
                                // No change
                            }
                            else
                            {
                                // Check if we need to cleanup the current one

                                if (current != null)
                                {
                                    // Clean up the current if it is forced since one previous shouldn't appear anymore later on
                                    if (current.getForced())
                                    {
                                        // The removal takes listLock because getSubtitleAt and
                                        // injectSubtitles walk and edit the same list.
                                        listLock.lock();

                                        try
                                        {
                                            ArrayList<Subtitle> items = getSubtitles(curTrack);

                                            if (!items.isEmpty())
                                            {
                                                if (items.remove(current))
                                                {
                                                    new StringBuilder("Removed subtitle: ").append(current);

                                                    // We need to reset the index to let the remainder of the items correctly detected since we removed one
                                                    currentIndex = 0;
                                                }
                                            }
                                        }
                                        finally
                                        {
                                            listLock.unlock();
                                        }
                                    }

                                    // set no current text
                                    current = null;

                                }

                                // Lookup new subtitle
                                newSubtitle = getSubtitleAt( curTrack, (int)millis );

                                if (newSubtitle != null)
                                {
                                    source.showSubtitle( newSubtitle );
                                    current = newSubtitle;
                                }
                            }

                        }

                        // no change by default
                        duration = 500;

                        // sleep until the current subtitle ends
                        if (current != null)
                        {
                            // For example, a cue ending at 12000 with the position at 10500 gives
                            // a sleep of 1500 ms; abs keeps the value non-negative if the position
                            // has already passed the end.
                            duration = Math.abs(current.getInterval().getEnd() - millis);
                        }

                        Thread.sleep(duration);
                    }
                    else
                    {
                        if (suppressed && source != null)
                        {
                            // Show empty subtitle to clear
                            source.showSubtitle(Subtitle.EMPTY);
                        }

                        // With no player, no cues or suppression on, the next poll comes after 25
                        // seconds unless an interrupt wakes the worker earlier.
                        duration = 25000;

                        Thread.sleep(duration);

                        continue;
                    }

                }
                catch (InterruptedException e)
                {
                    // Do nothing
                }
                catch (Exception e)
                {
                    // Other errors are logged, and the loop starts its next pass straight away
                    // without sleeping.
                    DRMAgentRuntime.logError("SubtitleManager", "Error while processing subtitles: " + e.getMessage());
                }
            }
        }
    }


    /**
     * An existing worker is stopped and joined first. That works inside the held stateLock because
     * a ReentrantLock lets stop take it again on the same thread.
     */
    public final void start()
    {
        stateLock.lock();

        try
        {
            // Check consistency
            if (workerThread != null)
            {
                // Thread already started
                stop();
            }

            // setup atomic state
            running = true;

            // launch thread
            workerThread = new Thread(new SubtitleWorker());
            workerThread.start();
        }
        finally
        {
            stateLock.unlock();
        }
    }

    /**
     * Sets running to false, interrupts the worker out of any sleep and waits for it to exit
     * before clearing workerThread. The join means a caller holding listLock could block against a
     * worker that is waiting for that lock.
     */
    public final void stop()
    {
        stateLock.lock();

        try
        {
            // signal that we aren't running
            running = false;

            // stop existing thread if there is one
            if (workerThread != null)
            {
                workerThread.interrupt();

                try
                {
                    workerThread.join();
                }
                catch (InterruptedException e)
                {
                    DRMAgentRuntime.logError("SubtitleManager", "Error while joining thread");
                }
            }

            workerThread = null;
        }
        finally
        {
            stateLock.unlock();
        }
    }

    /**
     * Wakes the worker from its sleep without stopping it, and does nothing when no thread exists.
     */
    public final void interruptWorker()
    {
        if (workerThread != null)
        {
            workerThread.interrupt();
        }
    }

    public final void setSource(SubtitlePlayer subtitlePlayer)
    {
        this.source = subtitlePlayer;

        // The worker is interrupted so it reads the new player on its next pass instead of after
        // up to 25 seconds.
        interruptWorker();
    }

    public final void setSuppressed(boolean suppressed)
    {
        this.suppressed = suppressed;
    }

    /**
     * Creates the set for an id on first use; adding the same time twice keeps a single entry.
     */
    public final void addLoadedOffset(String id, long time)
    {
        Set<Long> data = loadedOffsets.get(id);

        if (data == null)
        {
            data = new HashSet<Long>();
            loadedOffsets.put(id, data);
        }

        data.add(time);
    }

    /**
     * Returns false both for an unknown id and for a time that was never recorded.
     */
    public final boolean hasLoadedOffset(String id, long time)
    {
        boolean result = false;
        Set<Long> data = loadedOffsets.get(id);

        if (data != null)
        {
            result = data.contains(time);
        }

        return result;
    }

    public final void addSubtitles(final DRMContent.SubtitleTrack track, final List<Subtitle> newSubtitles, boolean isEnabled)
    {
        // Null lists are rejected here; an empty list is only logged by injectSubtitles.
        DRMAgentRuntime.checkNotNull("subtitleCollection", newSubtitles);

        injectSubtitles(track, newSubtitles, isEnabled);
    }

    public final boolean removeTrack(DRMContent.SubtitleTrack track)
    {
        boolean removed = true;

        // Clearing the remembered name makes the next loadSideloadedSubtitles call for a track
        // with a non-empty name count as a change, so that track's stored list is emptied.
        if (track.name == currentTrackId)
        {
            // forget the removed track as the current one
            currentTrackId = "";
        }


        TrackState trackState;
        listLock.lock();

        try
        {
            trackState = tracks.remove(track);
        }
        finally
        {
            listLock.unlock();
        }

        // Returns false when the track was not registered.
        if (trackState == null)
        {
            removed = false;
        }

        return removed;
    }

    /**
     * Reports the first start and the last end, which give the track's span when the list is in
     * start order, as injectSubtitles keeps it.
     */
    private static void logSummary(List<Subtitle> subtitles)
    {
        if (DRMAgentRuntime.isSummaryEnabled())
        {
            DRMAgentRuntime.logInfo("SubtitleManager", "Subtitle Information");

            DRMAgentRuntime.logInfo("SubtitleManager", "  Total number:    %d", subtitles.size());

            if (!subtitles.isEmpty())
            {
                DRMAgentRuntime.logInfo("SubtitleManager", "  First Start:           %d", subtitles.get(0).getInterval().getStart());
                DRMAgentRuntime.logInfo("SubtitleManager", "  Last End:             %d", subtitles.get(subtitles.size() - 1).getInterval().getEnd());

                if (DRMAgentRuntime.isDebugEnabled())
                {
                    for (Subtitle subtitle : subtitles)
                    {
                        Object[] details = { subtitle.getInterval().getStart(), subtitle.getInterval().getEnd(), subtitle.getText() };
                    }
                }
            }
        }
    }


    /**
     * Clears cues, loaded offsets and the cursor, keeps only active tracks with their lists,
     * blanks the player, and then stops the worker.
     */
    public final void reset()
    {
        listLock.lock();

        try
        {
            subtitlesByInterval.clear();
            loadedOffsets.clear();

            currentIndex = 0;

            // Remove any non-active track
            for (Iterator<Map.Entry<DRMContent.SubtitleTrack, TrackState>> it = tracks.entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry<DRMContent.SubtitleTrack, TrackState> track = it.next();

                if (!track.getValue().active)
                {
                    it.remove();
                }
            }

            Subtitle empty = Subtitle.EMPTY;
            if (this.source != null)
            {
                // Empty current subtitle
                this.source.showSubtitle(empty);
            }
        }
        finally
        {
            // listLock is released before stop() below, because stop joins the worker, which may
            // be waiting for this same lock.
            listLock.unlock();
        }

        // Stop the current thread
        stop();
    }

    /**
     * Finds the cue covering time by a forward scan from the shared cursor. The cursor is first
     * clamped to the last index (for example, 5 with 3 entries becomes 2). It is then set back to
     * 0 when its entry endsAfter time, so a backward seek rescans from the start. The scan stops
     * at a cue that contains time, or at the first cue that endsAfter time, in which case the
     * cursor steps back one and the result is null. Each call also runs logSummary.
     */
    public final Subtitle getSubtitleAt(DRMContent.SubtitleTrack track, long time)
    {
        Subtitle result = null;
        listLock.lock();

        try
        {
            List<Subtitle> items = getSubtitles(track);
            logSummary(items);
            if (!items.isEmpty())
            {
                if (currentIndex >= items.size())
                {
                    currentIndex = items.size() - 1;
                }

                // If last verified entry is passed interval, we entered backward seek
                // so reset counter

                if (items.get(currentIndex).getInterval().endsAfter(time))
                {
                    currentIndex = 0;
                }

                // For each item we check if they are interesting

                while ( currentIndex < items.size() )
                {
                    Subtitle si = items.get(currentIndex);

                    if (si.getInterval().contains(time))
                    {
                        // This one is applicable
                        result = si;
                        break;
                    }
                    else if (si.getInterval().endsAfter(time))
                    {
                        // no subtitle for this time yet: step back one entry and return null
                        if (currentIndex > 0)
                        {
                            currentIndex--;
                        }

                        break;
                    }

                    currentIndex++;
                }
            }
        }
        finally
        {
            listLock.unlock();
        }

        return result;

    }

    /**
     * Returns the stored list itself, so edits by a caller change the track. For the none track or
     * an unregistered track it returns a new empty list, which injectSubtitles then stores for
     * that track.
     */
    private ArrayList<Subtitle> getSubtitles(DRMContent.SubtitleTrack track)
    {
        ArrayList<Subtitle> subtitles = new ArrayList<Subtitle>();

        if (track != DRMContent.noneSubtitleTrack)
        {
            if (tracks.containsKey(track))
            {
                subtitles = tracks.get(track).subtitles;
            }
        }

        return subtitles;
    }


    /**
     * Parses one sideloaded payload according to the track's fourCC and merges the result as an
     * enabled track. start is passed to the parser as a millisecond offset added to every cue.
     */
    public final void loadSideloadedSubtitles(DRMContent.SubtitleTrack track, byte[] subtitleData, long start)
    {
        try
        {
            DRMContent.FourCC trackType = track.fourCC;

            // When the track name differs from the last one loaded, this track's stored list is
            // emptied so its cues are not mixed with earlier ones.
            if( currentTrackId == null || !track.name.equals(currentTrackId) )
            {
                currentTrackId = track.name;

                listLock.lock();

                try
                {
                    List<Subtitle> subtitles = getSubtitles(track);
                    if (!subtitles.isEmpty())
                    {
                        DRMAgentRuntime.logDebug("SubtitleManager", "Subtitle track change detected, clearing stored subtitles");
                        subtitles.clear();
                    }
                }
                finally
                {
                    listLock.unlock();
                }

            }

            List<Subtitle> parsed;
            boolean isSideLoaded = true;

            DRMAgentRuntime.logInfo("SubtitleManager", "Parsing " + trackType + " subtitles - sideloaded=" + isSideLoaded);
            switch (trackType)
            {
                case TTML:
                case DFXP:
                {
                    // TTML and DFXP data first goes through SubtitleImageExtractor; the segments
                    // it returns are handed to TtmlParser with the track name.
                    List<SubtitleImageExtractor.Segment> paragraphs = SubtitleImageExtractor.extract(subtitleData);
                    parsed = TtmlParser.parse(track.name, paragraphs, start, false);
                    break;
                }
                case VTT:
                // VTT shares the SRT parser, whose timestamp pattern accepts a dot before the
                // fraction.
                case SRT:
                {
                    parsed = SrtParser.parse(subtitleData, start);
                    break;
                }
                case SUB:
                {
                    parsed = SubParser.parse(subtitleData, start);
                    break;
                }
                default:
                {
                    DRMAgentRuntime.logError("SubtitleManager", "Parsing of subtitles with type " + trackType + " not supported!");
                    // This exception is thrown inside the try, so the catch below rewraps it with
                    // the parse error code while keeping its message.
                    throw new DRMAgentException("Parsing of subtitles with type " + trackType + " not supported", DRMError.UNEXPECTED_CONTENT_ERROR);
                }
            }

            DRMAgentRuntime.logInfo("SubtitleManager", "Subtitle parsing finished.");


            // store the subtitles
            if (!parsed.isEmpty())
            {
                // isSideLoaded is passed as isEnabled, so sideloaded tracks are stored as active
                // and survive reset.
                injectSubtitles(track, parsed, isSideLoaded);
            }
            else
            {
                DRMAgentRuntime.logError("SubtitleManager", "parse: No subtitles extracted", new Object[0]);
            }
        }
        catch (Exception e)
        {
            // Every failure, including parser errors, leaves this method as a DRMAgentException
            // with MEDIA_DESCRIPTOR_PARSE_ERROR.
            throw new DRMAgentException( e.getMessage(), DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR);
        }
    }


    /**
     * Merges a batch into a track's list, which keeps start order as long as the batch is itself
     * sorted. It then records the track with the given enabled flag and wakes the worker.
     */
    private void injectSubtitles(DRMContent.SubtitleTrack track, List<Subtitle> collection, boolean isEnabled)
    {
        if (collection.isEmpty())
        {
            DRMAgentRuntime.logError("SubtitleManager", "No subtitles to inject", new Object[0]);
            return;
        }

        listLock.lock();

        try
        {
            // Insert new list
            // First trim if we have subtitles on that offset or not

            ArrayList<Subtitle> list = new ArrayList<Subtitle>();
            for (Subtitle item : collection)
            {
                // Cues whose interval is a key in subtitlesByInterval are dropped.
                if (!subtitlesByInterval.containsKey(item.getInterval()))
                {
                    list.add(item);
                }
            }
            collection = list;

            if (collection.isEmpty())
            {
                DRMAgentRuntime.logError("SubtitleManager", "No subtitles to inject after trimming", new Object[0]);
                return;
            }

            // Locate the position where to insert:
            // if the last entry starts before the new ones, simply append,
            // otherwise insert before the first entry that does not start before them

            ArrayList<Subtitle> items = getSubtitles(track);

            if (!items.isEmpty())
            {
                // Only the first new cue's start decides where the whole batch goes, and the batch
                // is placed as one block.
                long time = collection.get(0).getInterval().getStart();

                if (items.get(items.size() - 1).getInterval().startsBefore(time))
                {
                    // Simply append to the list, no need to pull things apart
                    items.addAll(collection);
                }
                else
                {
                    // This branch is reached only when the last stored cue does not start before
                    // time. The loop therefore always finds a stopping entry no later than the
                    // last one, and it.next never runs past the end of the list.
                    ListIterator<Subtitle> it = items.listIterator();

                    // first one
                    Subtitle si = it.next();

                    // Iterate until we find the time to insert
                    while ((si != null) && si.getInterval().startsBefore(time))
                    {
                        si = it.next();
                    }

                    // Move back one step, where we put our stuff in too
                    it.previous();

                    // After the step back, the iterator sits just before the first entry that does
                    // not start before time, so each add inserts there in batch order. For
                    // example, with stored starts 1000, 5000 and 9000, a batch starting at 4000
                    // goes between 1000 and 5000.
                    for (Subtitle item : collection)
                    {
                        it.add(item);
                    }
                }

            }
            else
            {
                // Empty list, directly assign

                items.addAll(collection);
            }

            logSummary(items);

            // Re-registering with the same list object updates the active flag; for a new track,
            // it stores the list that getSubtitles created.
            tracks.put(track, new TrackState(items, isEnabled));

            if (workerThread != null)
            {
                // Wakes the worker so new cues are shown without waiting out its current sleep.
                workerThread.interrupt();
            }

        }
        finally
        {
            listLock.unlock();
        }
    }

    /**
     * Player callbacks used by the worker: getPosition in milliseconds, where a negative value
     * means not yet known; the current track; and display of a cue or Subtitle.EMPTY.
     */
    public interface SubtitlePlayer
    {
        long getPosition();

        DRMContent.SubtitleTrack getCurrentTrack();

        void showSubtitle(Subtitle subtitle);
    }

    /**
     * One track's cue list and whether the track is active; reset drops tracks whose active flag
     * is false.
     */
    private static final class TrackState
    {
        public ArrayList<Subtitle> subtitles;
        public boolean active;

        public TrackState(ArrayList<Subtitle> subtitles, boolean status)
        {
            this.subtitles = subtitles;
            this.active = status;
        }

    }
}
