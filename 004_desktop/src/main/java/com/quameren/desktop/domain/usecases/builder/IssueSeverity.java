/*
 * Two severity levels for plan issues, ERROR and WARNING. copyOfValues returns a clone of
 * values(), and rethrow passes any throwable from that out unwrapped.
 */
package com.quameren.desktop.domain.usecases.builder;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Severity of a plan issue.
 */
public enum IssueSeverity
{
  ERROR,
  WARNING
  ;

  private static final EnumEntries<IssueSeverity> ENTRIES = EnumEntriesKt.enumEntries((Enum[]) values());

  public static IssueSeverity[] copyOfValues()
  {
    try
    {
      return (IssueSeverity[]) values().clone();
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
