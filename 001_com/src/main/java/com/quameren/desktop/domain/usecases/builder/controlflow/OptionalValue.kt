package com.quameren.desktop.domain.usecases.builder.controlflow

/**
 * Distinguishes a missing value from an explicit null and a present scalar
 * value.
 */
sealed interface OptionalValue {
    /**
     * A separate object from Null, so an absent value never equals an explicit null.
     */
    data object Missing : OptionalValue

    data object Null : OptionalValue

    data class Present(val value: ScalarValue) : OptionalValue
}
