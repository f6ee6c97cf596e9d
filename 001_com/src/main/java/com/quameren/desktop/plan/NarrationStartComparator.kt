/*
 * Orders narration references by ascending start time; equal start times compare as zero.
 */
package com.quameren.desktop.plan

import com.quameren.recorder.timeline.NarrationRef

internal class NarrationStartComparator : Comparator<NarrationRef> {
    override fun compare(a: NarrationRef, b: NarrationRef): Int = compareValues(a.startMs, b.startMs)
}
