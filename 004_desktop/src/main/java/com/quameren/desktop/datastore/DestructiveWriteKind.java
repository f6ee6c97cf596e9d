/*
 * Six categories of destructive SQL write, each paired with a fixed sentence that can be shown to
 * the user. The description is set in the constructor and exposed through getDescription.
 */
package com.quameren.desktop.datastore;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** Kinds of destructive SQL writes, each with a user-facing description. */
public enum DestructiveWriteKind
{
  DROP_TABLE("Drops a table and every row in it."),
  ALTER_DROP_COLUMN("Removes a column and its values."),
  ALTER_RENAME("Renames a table or column, which breaks SQL that referenced the old name."),
  FULL_TABLE_UPDATE("Top-level UPDATE with no WHERE clause: rewrites every row."),
  FULL_TABLE_DELETE("Top-level DELETE with no WHERE clause: removes every row."),
  /**
   * Catch-all kind; its description marks a write that could not be classified as high-risk.
   */
  UNCLASSIFIED_WRITE("Write statement Tessel could not classify; treated as high-risk.");

  @NotNull
  private final String description;
  private static final EnumEntries<DestructiveWriteKind> ENTRIES = EnumEntriesKt.enumEntries((Enum[]) values());

  private DestructiveWriteKind(String description)
  {
    this.description = description;
  }

  
  @NotNull
  public final String getDescription() {
   return this.description;
}
}
