/*
 * Holds a predicate literal as one of five tagged kinds, which kotlinx.serialization writes and
 * reads polymorphically, using each variant's SerialName as its type tag.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface PortablePredicateLiteral {
    @Serializable
    @SerialName("text")
    data class Text(val value: String) : PortablePredicateLiteral

    /**
     * Decimal, date and date-time values stay strings here, so nothing at this point checks or
     * parses their format.
     */
    @Serializable
    @SerialName("decimal")
    data class Decimal(val canonical: String) : PortablePredicateLiteral

    @Serializable
    @SerialName("date")
    data class DateValue(val isoDate: String) : PortablePredicateLiteral

    @Serializable
    @SerialName("dateTime")
    data class DateTime(val iso8601: String) : PortablePredicateLiteral

    @Serializable
    @SerialName("boolean")
    data class BooleanValue(val value: Boolean) : PortablePredicateLiteral
}
