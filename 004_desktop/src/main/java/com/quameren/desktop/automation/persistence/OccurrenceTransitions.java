/*
 * Checks moves between occurrence states against a fixed table and rejects any move not listed in
 * it by throwing PersistenceStateException. It also maps a boolean to a long 1 or 0.
 */
package com.quameren.desktop.automation.persistence;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class OccurrenceTransitions {
   /**
    * True gives 1L and false gives 0L.
    */
   public static final long toBit(boolean value) {
      return value ? 1L : 0L;
   }

   // Only the listed target states are reachable from each non-terminal state; terminal states allow none.
   public static final void requireTransition(OccurrenceState from, OccurrenceState to) {
      Set allowed;
      // Only the five non-terminal states have cases. Every state that isTerminal reports as
      // terminal reaches the default branch.
      switch(from) {
      case DUE:
         allowed = SetsKt.setOf(new OccurrenceState[]{OccurrenceState.WAITING_FOR_DEVICE, OccurrenceState.QUEUED, OccurrenceState.STARTING, OccurrenceState.MISSED, OccurrenceState.COALESCED, OccurrenceState.SKIPPED_OVERLAP, OccurrenceState.PAUSED, OccurrenceState.BLOCKED, OccurrenceState.CANCELLED});
         break;
      case WAITING_FOR_DEVICE:
         allowed = SetsKt.setOf(new OccurrenceState[]{OccurrenceState.QUEUED, OccurrenceState.STARTING, OccurrenceState.MISSED, OccurrenceState.COALESCED, OccurrenceState.BLOCKED, OccurrenceState.PAUSED, OccurrenceState.CANCELLED});
         break;
      case QUEUED:
         allowed = SetsKt.setOf(new OccurrenceState[]{OccurrenceState.STARTING, OccurrenceState.MISSED, OccurrenceState.COALESCED, OccurrenceState.CANCELLED, OccurrenceState.BLOCKED, OccurrenceState.PAUSED});
         break;
      case STARTING:
         // STARTING is the only state that can go back to QUEUED. RUNNING, by contrast, cannot be
         // paused or blocked.
         allowed = SetsKt.setOf(new OccurrenceState[]{OccurrenceState.RUNNING, OccurrenceState.QUEUED, OccurrenceState.SKIPPED_OVERLAP, OccurrenceState.FAILED, OccurrenceState.BLOCKED, OccurrenceState.CANCELLED});
         break;
      case RUNNING:
         allowed = SetsKt.setOf(new OccurrenceState[]{OccurrenceState.SUCCEEDED, OccurrenceState.PARTIAL_SUCCESS, OccurrenceState.FAILED, OccurrenceState.CANCELLED});
         break;
      default:
         // An empty set makes every move out of a terminal state fail.
         allowed = SetsKt.emptySet();
      }

      // No set holds its own source state, so staying in place also throws. For example, RUNNING
      // to RUNNING throws, and RUNNING to PAUSED gives "Occurrence cannot transition from RUNNING
      // to PAUSED."
      if (!allowed.contains(to)) {
         throw new PersistenceStateException("Occurrence cannot transition from " + from + " to " + to + ".");
      }
   }
}
