/*
 * Checks whether a parameter map holds an expected value under one named key, comparing the stored
 * value with the expected string according to the stored value's runtime type.
 */
package com.quameren.workerplugin.sdk.domain

import java.math.BigDecimal
import kotlinx.serialization.Serializable

@Serializable
public data class InputRequirementCondition(
    val parameter: String,
    val equals: String,
) {
    init {
        require(parameter.isNotBlank()) { "Input requirement parameter must not be blank" }
    }

    public fun matches(parameters: Map<String, Any>): Boolean {
        // A missing key never matches.
        val actual = parameters[parameter] ?: return false
        return valuesEqual(actual, equals)
    }

    /**
     * Numbers compare by BigDecimal value, so 1.50 matches "1.5"; an unparseable expected string
     * gives false. Booleans match only exactly "true" or "false".
     */
    private fun valuesEqual(actual: Any, expected: String): Boolean = when (actual) {
        is Boolean -> expected.toBooleanStrictOrNull() == actual
        is Number -> runCatching { BigDecimal(actual.toString()).compareTo(BigDecimal(expected.trim())) == 0 }.getOrDefault(false)
        is Enum<*> -> actual.name == expected
        else -> actual.toString() == expected
    }
}
