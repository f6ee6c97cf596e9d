/*
 * Turns a scheduled run time in epoch milliseconds into a short label relative to the current
 * clock.
 */
package com.quameren.desktop.automation;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.Temporal;

import kotlin.ranges.RangesKt;

public final class NextRunFormatter {
    private static final String buildNextRunText(long nextEpochMillis) {
        // Past times clamp to zero minutes; toMinutes truncates, so 59.9 minutes away reads as 59.
        long minutesLeft = RangesKt.coerceAtLeast(Duration.between((Temporal) Instant.now(), (Temporal) Instant.ofEpochMilli(nextEpochMillis)).toMinutes(), (long) 0L);
        // Thresholds choose the unit and integer division drops remainders: 90 minutes gives "1
        // hr", 3000 gives "2 day(s)".
        return minutesLeft < ((long) 1) ? "Next scheduled run: now" : minutesLeft < ((long) 60) ? "Next scheduled run in " + minutesLeft + " min" : minutesLeft < ((long) 1440) ? "Next scheduled run in " + (minutesLeft / ((long) 60)) + " hr" : "Next scheduled run in " + (minutesLeft / ((long) 1440)) + " day(s)";
    }

    public static final String nextRunLabel(long nextEpochMillis) {
        return buildNextRunText(nextEpochMillis);
    }
}
