package com.quameren.desktop.datastore;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Coarse size bucket for a file. */
public enum SizeTier
{
  NORMAL,
  ADVISORY,
  LARGE;

  private static final EnumEntries<SizeTier> ENTRIES = EnumEntriesKt.enumEntries((Enum[]) values());

  /**
   * Returns a fresh copy each call, in the order NORMAL, ADVISORY, LARGE.
   */
  public static SizeTier[] copyOfValues()
  {
    try
    {
      return (SizeTier[]) values().clone();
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
