/*
 * Serializable settings holding one flag, matchCase, which defaults to true when omitted.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

@Serializable
data class TextComparisonOptions(
    val matchCase: Boolean = true,
)
