package com.quameren.desktop.domain.usecases.builder;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Where an artifact comes from.
 */
public enum ArtifactSourceKind
{
  /** A user-bound file. */
  USER_FILE,

  /** A user-bound folder. */
  USER_FOLDER,

  /** An upstream worker's output. */
  WORKER_OUTPUT,

  /** A pinned project artifact. */
  PINNED_ARTIFACT
  ;

  /**
   * Declaration order fixes ordinals: USER_FILE is 0 and PINNED_ARTIFACT is 3.
   */
  private static final EnumEntries<ArtifactSourceKind> ENTRIES = EnumEntriesKt.enumEntries((Enum[]) values());
}
