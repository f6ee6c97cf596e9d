package com.quameren.desktop.domain.usecases.builder;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OutputValidationIssue
{
  /** A required output was not produced. */
  MISSING_REQUIRED_OUTPUT,
  /** The output's cardinality does not match the declared one. */
  CARDINALITY_MISMATCH,
  /** The output's kind does not match the declared one. */
  KIND_MISMATCH;

  /**
   * Entries list in declaration order, built once from values().
   */
  private static final EnumEntries<OutputValidationIssue> ENTRIES = EnumEntriesKt.enumEntries((Enum[]) values());
}
