/*
 * Binds String, Integer and Long values that may be null into JDBC PreparedStatement parameters.
 * Each public bind method forwards to a private helper, which writes SQL NULL with a matching
 * java.sql.Types code when the value is null and the typed value otherwise.
 */
package com.quameren.desktop.datastore;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public final class StatementBinder
{
  private static final void setStringOrNull(PreparedStatement statement, int index, String value)
    throws SQLException
        {
    // A null value goes through setNull with Types.VARCHAR. The index is the 1-based JDBC
    // parameter position.
    if (value == null) statement.setNull(index, Types.VARCHAR);
    else statement.setString(index, value);
  }

  private static final void setIntOrNull(PreparedStatement statement, int index, Integer value)
    throws SQLException
        {
    // intValue is called only after the null check, so a null Integer binds NULL instead of
    // throwing on unboxing.
    if (value == null) statement.setNull(index, Types.INTEGER);
    else statement.setInt(index, value.intValue());
  }

  private static final void setLongOrNull(PreparedStatement statement, int index, Long value)
    throws SQLException
        {
    if (value == null) statement.setNull(index, Types.BIGINT);
    else statement.setLong(index, value.longValue());
  }

  public static final void bindString(PreparedStatement statement, int index, String value)
    throws SQLException
        {
    setStringOrNull(statement, index, value);
  }

  public static final void bindInt(PreparedStatement statement, int index, Integer value)
    throws SQLException
        {
    setIntOrNull(statement, index, value);
  }

  public static final void bindLong(PreparedStatement statement, int index, Long value)
    throws SQLException
        {
    setLongOrNull(statement, index, value);
  }
}
