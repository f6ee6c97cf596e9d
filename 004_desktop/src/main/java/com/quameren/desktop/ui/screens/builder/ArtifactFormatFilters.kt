package com.quameren.desktop.ui.screens.builder

import com.quameren.workerplugin.sdk.domain.ArtifactFormat

/** The file-chooser filter for the formats an input port accepts. */
internal object ArtifactFormatFilters {
    /**
     * File extensions without the leading dot, lower-case and each once. Empty when a format takes
     * any file (the wildcard, or a format that names no extension), so no filter is set.
     */
    fun extensionsOf(accepted: List<ArtifactFormat>): List<String> {
        if (accepted.any { it.id == ArtifactFormat.ANY_ID || it.extensions.isEmpty() }) return emptyList()
        return accepted.flatMap { it.extensions }
            .map { it.trim().removePrefix(".").lowercase() }
            .filter { it.isNotEmpty() }
            .distinct()
    }

    /** For example "CSV, JSON (*.csv, *.json)". */
    fun descriptionOf(accepted: List<ArtifactFormat>): String {
        val names = accepted.map { it.displayName ?: it.id }.distinct().joinToString(", ")
        val patterns = extensionsOf(accepted).joinToString(", ") { "*.$it" }
        return if (patterns.isEmpty()) names else "$names ($patterns)"
    }
}
