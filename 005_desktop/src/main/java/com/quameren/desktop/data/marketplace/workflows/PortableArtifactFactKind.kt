/*
 * Serializable enumeration of seven artifact fact kinds, encoded by constant name.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

@Serializable
enum class PortableArtifactFactKind {
    EXISTS, COUNT, KIND, FORMAT_ID, EXTENSION, NAME, SIZE_BYTES,
}
