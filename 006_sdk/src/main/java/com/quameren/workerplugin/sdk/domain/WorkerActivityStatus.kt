/*
 * Serializable worker activity statuses; constants encode by name, so renaming one changes the
 * serialized form.
 */
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

@Serializable
enum class WorkerActivityStatus {
    UNAVAILABLE,
    ACTIVE,
    SILENT,
    STALLED,
    COMPLETED,
    FAILED,
    CANCELLED,
}
