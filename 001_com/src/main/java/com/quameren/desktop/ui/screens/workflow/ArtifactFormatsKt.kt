package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.usecases.builder.ArtifactFormatResolver
import com.quameren.workerplugin.sdk.domain.ArtifactFormat

fun List<ArtifactFormat>.toFilterPatterns(): List<String> {
    val formats = this
    return if (isEmpty() || formats.any { it.id == "*/*" }) {
        emptyList()
    } else {
        with(ArtifactFormatResolver) { formats.collectExtensions() }.toList()
    }
}

fun List<ArtifactFormat>.describe(): String {
    val formats = this
    val patterns = formats.toFilterPatterns()
    if (patterns.isEmpty()) {
        return "All files"
    }

    val formatNames = formats
        .filter { it.id != "*/*" }
        .map { format ->
            format.displayName?.takeIf { it.isNotBlank() } ?: format.id
        }
        .distinct()
        .take(2)
        .joinToString()
        .ifBlank { "Accepted files" }

    // Lists at most six extensions: with eight patterns, six "*.ext" entries are shown and ", ..."
    // is appended.
    val extensionSummary = patterns
        .take(6)
        .joinToString { "*.$it" } +
        if (patterns.size > 6) ", ..." else ""

    return "$formatNames ($extensionSummary)"
}
