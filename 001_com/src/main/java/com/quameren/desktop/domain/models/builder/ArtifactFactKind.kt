package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

/**
 * One selectable fact about an artifact.
 */
@Serializable
enum class ArtifactFactKind {
    /**
     * Entries serialize by their name, so renaming one stops older encoded values decoding.
     */
    EXISTS,
    COUNT,
    KIND,
    FORMAT_ID,
    EXTENSION,
    NAME,
    SIZE_BYTES,
}
