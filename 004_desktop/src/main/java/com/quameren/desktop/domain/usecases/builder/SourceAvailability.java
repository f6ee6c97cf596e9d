package com.quameren.desktop.domain.usecases.builder;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * How an input's source will be available for a run.
 */
public enum SourceAvailability
{
  /** The source is available now. */
  AVAILABLE_NOW,
  /** The source is expected from the current run. */
  EXPECTED_FROM_CURRENT_RUN,
  /** The source worker is blocked. */
  SOURCE_WORKER_BLOCKED,
  /** The source worker is not part of the run. */
  SOURCE_WORKER_NOT_IN_RUN,
  /** The source is missing. */
  MISSING
  ;

  private static final EnumEntries<SourceAvailability> ENTRIES = EnumEntriesKt.enumEntries((Enum[]) values());

  /**
   * Each call returns a new array from AVAILABLE_NOW to MISSING; writing into it leaves the enum
   * untouched.
   */
  public static SourceAvailability[] copyOfValues()
  {
    try
    {
      return (SourceAvailability[]) values().clone();
    }
    catch (Throwable error)
    {
      throw rethrow(error);
    }
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // Erased cast, so nothing is checked or wrapped here.
    throw (T) thrown;
  }
}
