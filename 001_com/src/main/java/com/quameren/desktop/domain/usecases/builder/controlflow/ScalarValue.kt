package com.quameren.desktop.domain.usecases.builder.controlflow

import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate

/**
 * A predicate input value with its type preserved.
 */
sealed interface ScalarValue {
    data class TextValue(val value: String) : ScalarValue

    data class BooleanValue(val value: Boolean) : ScalarValue

    /**
     * Equality follows BigDecimal.equals, which compares scale, so DecimalValue(1.0) and DecimalValue(1.00)
     * are not equal.
     */
    data class DecimalValue(val value: BigDecimal) : ScalarValue

    data class DateValue(val value: LocalDate) : ScalarValue

    data class DateTimeValue(val value: Instant) : ScalarValue
}
