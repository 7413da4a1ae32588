/*
 * Picks a format for the next chunk from the estimated bandwidth and the amount of buffered media,
 * then lets an optional level evaluator override that pick. evaluate takes the first format whose
 * c_3 fits the effective bitrate, holds back a switch in either direction depending on buffer
 * thresholds, and writes the result to evaluation.c. It sets evaluation.b to 3 when the result
 * differs from the current format. The public constructor supplies default thresholds in
 * microseconds, a fallback bitrate and a bandwidth fraction.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import com.obmelia.android.exoplayer.b.j;
import com.obmelia.android.exoplayer.b.k;
import com.obmelia.android.exoplayer.b.n;
import com.obmelia.android.exoplayer.h.d;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;

import java.util.Iterator;
import java.util.List;

public final class AdaptiveQualityEvaluator implements k
{
    private final long minBufferForIncreaseUs;
    private final long maxBufferForDowngradeUs;
    private final long minBufferForUpgradeUs;
    private final int fallbackBitrate;
    private final float bandwidthFraction;
    private final d bandwidthMeter;
    private final DRMContent content;
    private MediaPlayer.VideoQualityLevelEvaluator levelEvaluator;

    public AdaptiveQualityEvaluator(d bandwidthMeter, DRMContent content, MediaPlayer.VideoQualityLevelEvaluator levelEvaluator)
    {
        // Defaults: 800000 when there is no estimate, 10 s buffered before switching up, 25 s both
        // for keeping quality instead of switching down and for the upgrade threshold, and 75% of
        // the measured bandwidth.
        this(bandwidthMeter, content, levelEvaluator, 800000, 10000000L, 25000000L, 25000000L, 0.75F);
    }

    private AdaptiveQualityEvaluator(d bandwidthMeter, DRMContent content, MediaPlayer.VideoQualityLevelEvaluator levelEvaluator, int fallbackBitrate, long minBufferForIncrease, long maxBufferForDowngrade,
            long minBufferForUpgrade, float bandwidthFraction)
    {
        this.bandwidthMeter = bandwidthMeter;
        this.levelEvaluator = levelEvaluator;
        this.content = content;

        this.fallbackBitrate = fallbackBitrate;
        this.minBufferForIncreaseUs = minBufferForIncrease;
        this.maxBufferForDowngradeUs = maxBufferForDowngrade;
        this.minBufferForUpgradeUs = minBufferForUpgrade;
        this.bandwidthFraction = bandwidthFraction;
    }

    @Override
    public void enable()
    {
    }

    @Override
    public void disable()
    {
    }

    @Override
    public void evaluate(List<? extends n> queue, long positionUs, j[] formats, k.a_2 evaluation)
    {
        // Buffered time is the last queued chunk's i minus the playback position. An empty queue
        // counts as 0.
        long bufferedUs = queue.isEmpty() ? 0L : queue.get(queue.size() - 1).i - positionUs;
        j current = evaluation.c;
        long bandwidthEstimate = this.bandwidthMeter.a();

        // A bandwidth estimate of -1 selects the fallback. Otherwise, for example, 2,000,000 times
        // 0.75 gives 1,500,000.
        long effectiveBitrate = bandwidthEstimate == -1L ? (long) this.fallbackBitrate : (long) ((float) bandwidthEstimate * this.bandwidthFraction);

        j ideal = null;
        // The first format whose c_3 is at most the effective bitrate wins, so the order of
        // formats decides the pick. If none fits, the last format is used, which requires formats
        // to be non-empty.
        for (j format : formats)
        {
            if (format.c_3 <= effectiveBitrate)
            {
                ideal = format;
                break;
            }
        }
        if (ideal == null)
        {
            ideal = formats[formats.length - 1];
        }
        j idealOrCurrent = ideal;
        boolean isHigher = ideal != null && current != null && ideal.c_3 > current.c_3;
        boolean isLower = ideal != null && current != null && ideal.c_3 < current.c_3;
        // A switch to a higher c_3 waits until at least minBufferForIncreaseUs is buffered. With
        // the 10 s default and 6 s buffered, the current format stays.
        if (isHigher)
        {
            if (bufferedUs < this.minBufferForIncreaseUs)
            {
                idealOrCurrent = current;
            }
            else if (bufferedUs >= this.minBufferForUpgradeUs)
            {
                // Starting at index 1, this finds the first queued chunk whose h lies at least
                // minBufferForUpgradeUs past the position, whose format is below the pick on c_3
                // and e, and whose d.e is under 720 and d.d under 1280. That chunk's index is
                // stored in evaluation.a.
                for (int i = 1; i < queue.size(); i++)
                {
                    n nextChunk = queue.get(i);
                    long durationBeforeThisChunkUs = nextChunk.h - positionUs;
                    if (durationBeforeThisChunkUs >= this.minBufferForUpgradeUs && nextChunk.d.c_3 < idealOrCurrent.c_3 && nextChunk.d.e < idealOrCurrent.e && nextChunk.d.e < 720
                            && nextChunk.d.d < 1280)
                    {
                        evaluation.a = i;
                        break;
                    }
                }
            }
        }
        else if (isLower && current != null && bufferedUs >= this.maxBufferForDowngradeUs)
        {
            // A switch to a lower c_3 is skipped while at least maxBufferForDowngradeUs is
            // buffered.
            idealOrCurrent = current;
        }

        // a quality level chosen by the level evaluator overrides the selection
        if (levelEvaluator != null)
        {
            if (current != null && idealOrCurrent != null)
            {
                Iterator<DRMContent.VideoQualityLevel> it = content.getVideoQualityLevels().iterator();
                while (it.hasNext())
                {
                    if (it.next().bitRate == idealOrCurrent.c_3)
                    {
                        break;
                    }
                }
            }

            // A non-null level replaces the pick with the format whose c_3 equals its bitRate. If
            // several formats match, the last one wins; if none matches, the pick stands.
            DRMContent.VideoQualityLevel qualityLevel = levelEvaluator.getQualityLevel();
            if (qualityLevel != null)
            {
                for (j format : formats)
                {
                    if (format.c_3 == qualityLevel.bitRate)
                    {
                        idealOrCurrent = format;
                    }
                }
            }
        }

        // The comparison is by reference, and b is set only when there is a non-null current
        // format to change from.
        if (current != null && idealOrCurrent != current)
        {
            evaluation.b = 3;
        }

        evaluation.c = idealOrCurrent;
    }

    public void setLevelEvaluator(MediaPlayer.VideoQualityLevelEvaluator levelEvaluator2)
    {
        this.levelEvaluator = levelEvaluator2;
    }
}
