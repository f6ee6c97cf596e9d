/*
 * Lists the states an occurrence can be in, and marks each one as terminal or not.
 */
package com.quameren.desktop.automation.persistence;

public enum OccurrenceState {
   DUE(false),
   WAITING_FOR_DEVICE(false),
   QUEUED(false),
   STARTING(false),
   RUNNING(false),
   SUCCEEDED(true),
   PARTIAL_SUCCESS(true),
   FAILED(true),
   CANCELLED(true),
   BLOCKED(true),
   MISSED(true),
   COALESCED(true),
   SKIPPED_OVERLAP(true),
   PAUSED(true),
   UNKNOWN(true);

   /**
    * Five states are non-terminal. The other ten are terminal, and OccurrenceTransitions allows no
    * move out of them.
    */
   private final boolean terminal;

   private OccurrenceState(boolean terminal) {
      this.terminal = terminal;
   }

   public final boolean isTerminal() {
      return this.terminal;
   }
}
