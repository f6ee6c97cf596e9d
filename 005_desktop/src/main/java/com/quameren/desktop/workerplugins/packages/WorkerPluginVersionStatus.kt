/*
 * Build states of a plugin version, encoded by constant name when serialized.
 */
package com.quameren.desktop.workerplugins.packages

import kotlinx.serialization.Serializable

@Serializable
enum class WorkerPluginVersionStatus {
    DRAFT,
    BUILD_FAILED,
    BUILT
}
