package com.quameren.desktop.workerplugins.packages

/** Result of inspecting a local plugin payload before it is imported. */
data class ImportInspection(
    val canonicalPluginId: String,
    val displayName: String,
    val droppedVersions: List<Int>,
)
