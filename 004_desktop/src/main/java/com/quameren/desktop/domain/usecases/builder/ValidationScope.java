package com.quameren.desktop.domain.usecases.builder;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * What the validation covers.
 */
public enum ValidationScope
{
  /** The graph only. */
  GRAPH,
  /** The configuration only. */
  CONFIG,
  /** [GRAPH] and [CONFIG]. */
  FULL
  ;

  /**
   * FULL is its own constant, not a combination, so a check for GRAPH alone does not match FULL.
   */
  private static final EnumEntries<ValidationScope> ENTRIES = EnumEntriesKt.enumEntries((Enum[]) values());

  public static ValidationScope[] copyOfValues()
  {
    try
    {
      return (ValidationScope[]) values().clone();
    }
    catch (Throwable error)
    {
      throw rethrow(error);
    }
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
