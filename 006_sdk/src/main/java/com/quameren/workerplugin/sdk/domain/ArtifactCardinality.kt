package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/**
 * Cardinality of an artifact: one ([SINGLE]) or many ([MANY]).
 */
@Serializable
enum class ArtifactCardinality { SINGLE, MANY }
