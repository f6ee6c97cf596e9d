/*
 * Token categories for SQL text: bare words, quoted identifiers, string, blob and number literals,
 * parameters, punctuation, and the semicolon kept apart from other punctuation. copyOfValues
 * returns a fresh clone of values(), so callers never share an array.
 */
package com.quameren.desktop.datastore;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Kinds of SQL tokens.
 */
public enum SqlTokenType
{
  WORD,
  QUOTED_IDENTIFIER,
  STRING_LITERAL,
  BLOB_LITERAL,
  NUMBER,
  PARAMETER,
  PUNCTUATION,
  SEMICOLON;

  private static final EnumEntries<SqlTokenType> ENTRIES = EnumEntriesKt.enumEntries((Enum[]) values());

  public static SqlTokenType[] copyOfValues()
  {
    try
    {
      return (SqlTokenType[]) values().clone();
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
