/*
 * Canonicalizes decimal and date-time literal text so that equal values produce identical strings.
 */
package com.quameren.desktop.domain.models.builder

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.time.ZoneOffset

// Plain decimal form only: optional minus, no leading zeros, no exponent.
private val plainDecimalPattern = Regex("""-?(?:0|[1-9][0-9]*)(?:\.[0-9]+)?""")

fun normalizeDecimal(raw: String): String {
    require(raw.length <= 128) { "Decimal literal is too long" }
    require(!raw.contains('e', ignoreCase = true)) { "Decimal literal cannot use exponent notation" }
    require(plainDecimalPattern.matches(raw)) { "Decimal literal is not a plain decimal" }
    val decimal = BigDecimal(raw)
    require(decimal.precision() <= 128) { "Decimal literal has too many significant digits" }
    // Zero maps to "0" whatever its sign or scale; otherwise "12.500" gives "12.5", and "1200"
    // stays "1200" because toPlainString avoids exponent form.
    return if (decimal.compareTo(BigDecimal.ZERO) == 0) "0" else decimal.stripTrailingZeros().toPlainString()
}

/**
 * Text without an offset throws; instants that are equal across different offsets print
 * identically in UTC.
 */
fun normalizeDateTime(raw: String): String =
    OffsetDateTime.parse(raw)
        .withOffsetSameInstant(ZoneOffset.UTC)
        .toInstant()
        .toString()
