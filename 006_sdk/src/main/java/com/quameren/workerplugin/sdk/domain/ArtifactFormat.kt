/*
 * Serializable value describing an artifact's machine format by id, with optional extensions,
 * schema and label; the companion builds a wildcard instance.
 */
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/**
 * Machine format identifier for an artifact kind.
 */
@Serializable
public data class ArtifactFormat(
    val id: String,
    val extensions: List<String> = emptyList(),
    val schema: String? = null,
    val displayName: String? = null,
) {
    public companion object {
        public const val ANY_ID: String = "*/*"

        /**
         * Each call returns a new instance, but data-class equality makes all results equal.
         */
        public fun any(): ArtifactFormat = ArtifactFormat(
            id = ANY_ID,
            displayName = "Any format",
        )
    }
}
