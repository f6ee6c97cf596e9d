/*
 * Turns a due time in epoch milliseconds into a short "next scheduled run" label.
 */
package com.quameren.desktop.automation;

import java.time.Duration;
import java.time.Instant;

import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;

public final class NextRunFormatter {
   @NotNull
   public static final String describeNextRun(long dueAtEpochMillis) {
      // Whole minutes from now are cut toward zero, and a due time already past is clamped to 0.
      long minutes = RangesKt.coerceAtLeast(Duration.between(Instant.now(), Instant.ofEpochMilli(dueAtEpochMillis)).toMinutes(), 0L);
      // Each unit is truncated by integer division, so 90 minutes gives "1 hr", 1439 gives "23 hr"
      // and 2880 gives "2 day(s)".
      return minutes < 1L ? "Next scheduled run: now" : (minutes < 60L ? "Next scheduled run in " + minutes + " min" : (minutes < 1440L ? "Next scheduled run in " + (minutes / 60) + " hr" : "Next scheduled run in " + (minutes / 1440) + " day(s)"));
   }
}
