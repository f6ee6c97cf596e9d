/*
 * Kinds of SQL statement, with UNKNOWN for anything else. Three predicates group the kinds: row
 * writes (INSERT, UPDATE, DELETE, REPLACE), table and index schema changes, and the kinds allowed
 * on a table another owner holds.
 */
package com.quameren.desktop.datastore;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SqlStatementKind
{
  SELECT,
  INSERT,
  UPDATE,
  DELETE,
  REPLACE,
  CREATE_TABLE,
  CREATE_INDEX,
  ALTER_TABLE,
  DROP_TABLE,
  DROP_INDEX,
  CREATE_TRIGGER,
  CREATE_VIEW,
  CREATE_VIRTUAL_TABLE,
  DROP_TRIGGER,
  DROP_VIEW,
  EXPLAIN,
  PRAGMA,
  ATTACH,
  DETACH,
  VACUUM,
  ANALYZE,
  REINDEX,
  TRANSACTION_CONTROL,
  SAVEPOINT,
  UNKNOWN;

  private static final EnumEntries<SqlStatementKind> ENTRIES = EnumEntriesKt.enumEntries((Enum[]) values());

  public final boolean isDataModifying() {
    return this == INSERT || this == UPDATE || this == DELETE || this == REPLACE;
  }

  public final boolean isSchemaChange() {
    return this == CREATE_TABLE || this == CREATE_INDEX || this == ALTER_TABLE || this == DROP_TABLE || this == DROP_INDEX;
  }

  /**
   * Statements that leave a table's schema alone (reads and row writes) may touch a table that
   * another owner holds.
   */
  public final boolean getAllowsSharedTable() {
    // True for SELECT plus the four row-writing kinds. Every schema change, EXPLAIN and UNKNOWN
    // return false.
    return this == SELECT || isDataModifying();
  }

  public static SqlStatementKind[] copyOfValues() {
    try {
      return (SqlStatementKind[]) values().clone();
    } catch (Throwable error) {
      throw rethrow(error);
    }
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
