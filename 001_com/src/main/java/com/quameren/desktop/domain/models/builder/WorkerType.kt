package com.quameren.desktop.domain.models.builder

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.quameren.desktop.workerplugins.models.WorkerPluginCompatibilityWarning
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema

/**
 * Represents a type of worker available in the builder.
 */
data class WorkerType(
    val id: String,
    val displayName: String,
    val description: String,
    val color: Color,
    val icon: ImageVector,
    val logTag: String,
    /** Parsed plugin schema, if any. */
    val schema: WorkerPluginSchema? = null,
    /** SDK version of the worker, if known. */
    val sdkVersion: String? = null,
    /** Non-fatal compatibility warnings for this worker. */
    val compatibilityWarnings: List<WorkerPluginCompatibilityWarning> = emptyList(),
) {
    /**
     * Null means unknown, because there is no schema or no metadata, and is distinct from false,
     * which the metadata declares explicitly.
     */
    fun usesDatastore(): Boolean? = schema?.metadata?.usesDatastore
}
