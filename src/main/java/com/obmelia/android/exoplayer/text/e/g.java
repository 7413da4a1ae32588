/*
 * Holds a fixed list of cues and answers which cues show at a given time. The constructor flattens
 * each cue's start and end into interleaved pairs plus a sorted copy; the sorted times back the
 * index lookup and count, while b scans the pairs to collect active cues.
 */
package com.obmelia.android.exoplayer.text.e;

import android.text.SpannableStringBuilder;

import com.obmelia.android.exoplayer.i.y;
import com.obmelia.android.exoplayer.text.b_2;
import com.obmelia.android.exoplayer.text.e_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A {@link e_2} that keeps all of its cues in memory.
 */
public final class g implements e_2 {
    private final int b;
    /**
     * Cue k's start sits at 2k and its end at 2k+1, in list order.
     */
    private final long[] c_3;
    private final long[] d;
    private final List<c> a;

    /**
     * @param cues The cues.
     */
    public g(List<c> cues) {
        this.a = cues;
        this.b = cues.size();
        c_3 = new long[2 * b];
        for (int cueIndex = 0; cueIndex < b; cueIndex++) {
            c cue = cues.get(cueIndex);
            int arrayIndex = cueIndex * 2;
            c_3[arrayIndex] = cue.i;
            c_3[arrayIndex + 1] = cue.j;
        }
        // Sorted copy of every start and end time with duplicates kept, so two cues sharing a time
        // add two entries to a().
        d = Arrays.copyOf(c_3, c_3.length);
        Arrays.sort(d);
    }

    @Override
    public int a(long timeUs) {
        // An index at or past the end of the sorted times is reported as -1.
        int index = y.a(d, timeUs, false, false);
        return index < d.length ? index : -1;
    }

    @Override
    public int a() {
        return d.length;
    }

    @Override
    public long a(int index) {
        com.obmelia.android.exoplayer.i.c.a(index >= 0);
        com.obmelia.android.exoplayer.i.c.a(index < d.length);
        return d[index];
    }

    @Override
    public List<b_2> b(long timeUs) {
        List<b_2> firstCueTimeOnly = null;
        SpannableStringBuilder mergedCues = null;
        c cue, firstSubtitleCue = null;

        for (int i = 0; i < b; i++) {
            // Half-open interval: a cue from 0 to 2000 is active at 0 and 1999 but not at 2000.
            if ((c_3[2 * i] <= timeUs && timeUs < c_3[2 * i + 1])) {
                if (firstCueTimeOnly == null) {
                    firstCueTimeOnly = new ArrayList<>();
                }
                cue = a.get(i);
                // When c_3 and f are both Float.MIN_VALUE, texts are joined with newlines into one
                // cue, added after the others; active texts A and B become A\nB.
                if (cue.c_3 == Float.MIN_VALUE && cue.f == Float.MIN_VALUE) {
                    if (firstSubtitleCue == null) {
                        // merging using a SpannableStringBuilder is not required yet
                        firstSubtitleCue = cue;
                    } else if (mergedCues == null) {
                        mergedCues = new SpannableStringBuilder();
                        mergedCues.append(firstSubtitleCue.a).append("\n").append(cue.a);
                    } else {
                        mergedCues.append("\n").append(cue.a);
                    }
                } else {
                    firstCueTimeOnly.add(cue);
                }
            }
        }
        if (mergedCues != null) {
            firstCueTimeOnly.add(new c(mergedCues));
        } else if (firstSubtitleCue != null) {
            firstCueTimeOnly.add(firstSubtitleCue);
        }

        // With no active cue, an immutable empty list is returned rather than null.
        return (firstCueTimeOnly != null ? firstCueTimeOnly : Collections.<b_2> emptyList());
    }
}
