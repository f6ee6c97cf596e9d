package com.quameren.desktop.datastore;

import androidx.compose.runtime.internal.StabilityInferred;

/**
 * Thrown when a transaction would affect more rows than the cap permits.
 *
 * @property affectedRows the number of rows the transaction would affect
 * @property rowCap the cap that was exceeded
 */
@StabilityInferred(parameters = 0)
public final class TransactionRowCapExceededException extends Exception {
  private final long affectedRows;
  private final long rowCap;
  public static final int STABLE_FLAGS = 8;

  /**
   * This is a checked exception, so callers must catch or declare it.
   */
  public TransactionRowCapExceededException(long affectedRows, long rowCap) {
    // For example, 1500 and 1000 give "Transaction would affect 1500 rows, over the 1000-row cap".
    super("Transaction would affect " + affectedRows + " rows, over the " + rowCap + "-row cap");
    this.affectedRows = affectedRows;
    this.rowCap = rowCap;
  }

  public final long getAffectedRows() {
    return this.affectedRows;
  }

  public final long getRowCap() {
    return this.rowCap;
  }
}
