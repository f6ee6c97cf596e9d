/*
 * Defines the typed literal values a predicate can hold, serialized polymorphically with each
 * SerialName as the type label. Decimal, date and date-time values are kept as strings and checked
 * in their constructors, so an instance exists only in a form its check accepts. The companion
 * builds Decimal and DateTime from raw text by normalizing before constructing.
 */
package com.quameren.desktop.domain.models.builder

import java.time.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface PredicateLiteral {
    @Serializable
    @SerialName("text")
    data class Text(val value: String) : PredicateLiteral

    @Serializable
    @SerialName("boolean")
    data class BooleanValue(val value: Boolean) : PredicateLiteral

    @Serializable
    @SerialName("decimal")
    data class Decimal(val canonical: String) : PredicateLiteral {
        init {
            // Rejects any input that normalizeDecimal would change, so callers with free-form text
            // should go through parseDecimal.
            require(canonical == normalizeDecimal(canonical)) {
                "Decimal literal must use canonical plain notation"
            }
        }
    }

    @Serializable
    @SerialName("date")
    data class DateValue(val isoDate: String) : PredicateLiteral {
        init {
            // Limit is on the UTF-8 encoded size, not the character count
            require(isoDate.toByteArray(Charsets.UTF_8).size <= 128) { "Date literal is too long" }
            // LocalDate.parse throws DateTimeParseException on malformed text, and the round-trip
            // comparison also rejects text that parses but prints differently.
            require(isoDate == LocalDate.parse(isoDate).toString()) {
                "Date literal must be a strict ISO-8601 calendar date"
            }
        }
    }

    @Serializable
    @SerialName("dateTime")
    data class DateTime(val iso8601: String) : PredicateLiteral {
        init {
            // Limit is on the UTF-8 encoded size, not the character count
            require(iso8601.toByteArray(Charsets.UTF_8).size <= 128) { "Date-time literal is too long" }
            require(iso8601 == normalizeDateTime(iso8601)) {
                "Date-time literal must be a canonical UTC ISO instant with minimal fractional seconds"
            }
        }
    }

    companion object {
        /**
         * Normalizes first, so the constructor compares an already normalized string with its own
         * normalization.
         */
        fun parseDecimal(literal: String): Decimal = Decimal(normalizeDecimal(literal))

        fun parseDateTime(literal: String): DateTime = DateTime(normalizeDateTime(literal))
    }
}
