package com.quameren.desktop.domain.usecases.builder;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Codes for itemization and per-item run-plan problems.
 */
public enum ItemizationIssueCode
{
  /** The item input has no wired source. */
  MISSING_REQUIRED_INPUT,
  /** The item input's cardinality does not fit. */
  CARDINALITY_MISMATCH,
  /** The declared itemization or pairing port is not a real port. */
  ITEMIZATION_PORT_UNKNOWN,
  /** The pairing source cannot be coupled to the item input. */
  ITEMIZATION_PAIRING_UNSUPPORTED
  ;

  private static final EnumEntries<ItemizationIssueCode> ENTRIES = EnumEntriesKt.enumEntries((Enum[]) values());

  /**
   * Clones values(), so every caller gets its own array.
   */
  public static ItemizationIssueCode[] copyOfValues()
  {
    try
    {
      return (ItemizationIssueCode[]) values().clone();
    }
    catch (Throwable error)
    {
      throw rethrow(error);
    }
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The cast is erased, so the original throwable propagates unwrapped; the RuntimeException
    // return type lets callers write "throw".
    throw (T) thrown;
  }
}
