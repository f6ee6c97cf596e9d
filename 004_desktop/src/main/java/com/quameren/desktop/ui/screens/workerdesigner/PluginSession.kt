package com.quameren.desktop.ui.screens.workerdesigner

import java.io.File

/** The worker source open in the designer: its id, name, folder on disk and how far it has got. */
data class PluginSession(
    val pluginId: String,
    val displayName: String,
    val sourceFolder: File,
    val status: PluginStatus,
    val lastModified: Long,
)
