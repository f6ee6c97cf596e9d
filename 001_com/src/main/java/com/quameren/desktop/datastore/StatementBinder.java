/*
 * Binds String, Integer or Long values that may be null to JDBC PreparedStatement parameters. Each
 * public bind overload delegates to a private bindNullable, which calls setNull with an SQL type
 * code matching the value's type, or the typed setter when the value is present.
 */
package com.quameren.desktop.datastore;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class StatementBinder {
    /**
     * parameterIndex goes straight to JDBC, so it must be 1-based as PreparedStatement requires;
     * any SQLException from the driver propagates to the caller.
     */
    private static final void bindNullable(PreparedStatement statement, int parameterIndex, String value) throws SQLException {
        if (value == null) {
            statement.setNull(parameterIndex, 12);
        } else {
            statement.setString(parameterIndex, value);
        }
    }

    private static final void bindNullable(PreparedStatement statement, int parameterIndex, Integer value) throws SQLException {
        if (value == null) {
            statement.setNull(parameterIndex, 4);
        } else {
            // The Integer is unboxed only after the null check, so a null never reaches intValue.
            statement.setInt(parameterIndex, value.intValue());
        }
    }

    private static final void bindNullable(PreparedStatement statement, int parameterIndex, Long value) throws SQLException {
        if (value == null) {
            statement.setNull(parameterIndex, -5);
        } else {
            statement.setLong(parameterIndex, value.longValue());
        }
    }

    /**
     * The overload is chosen by the argument's static type, so a bare null must be cast, for
     * example (Long) null, to pick which SQL type is bound.
     */
    public static final void bind(PreparedStatement statement, int parameterIndex, String value) throws SQLException {
        bindNullable(statement, parameterIndex, value);
    }

    public static final void bind(PreparedStatement statement, int parameterIndex, Integer value) throws SQLException {
        bindNullable(statement, parameterIndex, value);
    }

    public static final void bind(PreparedStatement statement, int parameterIndex, Long value) throws SQLException {
        bindNullable(statement, parameterIndex, value);
    }
}
