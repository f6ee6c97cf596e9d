package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/** Output packaging of an artifact: a single file or a folder. */
@Serializable
public enum class ArtifactKind {
    /**
     * Serialized by constant name, so renaming a constant breaks compatibility with values already
     * stored or exchanged.
     */
    FILE,
    FOLDER,
}
