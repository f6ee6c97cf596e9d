/*
 * Checks proposed canvas connections and static-source bindings, returning a user-facing error
 * message, or null when the binding is allowed. validateConnection runs its checks in a fixed
 * order: self-link, duplicate, single-cardinality occupancy, cycle, kind, then format. It stops at
 * the first failure, so earlier messages take priority. validateStaticSource and validateSource
 * handle static bindings, and validateSource switches on the source kind. Every format check goes
 * through ArtifactFormatResolver.checkCompatibility, where UNKNOWN passes just like COMPATIBLE.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.desktop.domain.usecases.builder.ArtifactFormatResolver
import com.quameren.desktop.domain.usecases.builder.PortCompatibility
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind

/**
 * Validates canvas connections — port type, format compatibility, cardinality, cycle detection.
 */
internal fun validateConnection(
    source: CanvasConnectionSource,
    target: CanvasConnectionTarget,
    connections: List<CanvasConnectionRef>,
): String? {
    // This check comes first so a self-link gets this message; otherwise the cycle search would
    // report it, because it returns true as soon as it starts at the source.
    if (source.workerId == target.workerId) {
        return "A worker cannot connect to itself."
    }

    // Duplicate detection is left entirely to each ref's matches, and any single match rejects the
    // connection.
    if (connections.any { it.matches(source, target) }) {
        return "This exact port connection already exists."
    }

    // A SINGLE-cardinality input with any source already attached is rejected; inputs of other
    // cardinalities skip this check.
    if (target.cardinality == ArtifactCardinality.SINGLE && target.totalSourceCount > 0) {
        return "Input '${target.label}' accepts one source. Unlink the current one first."
    }

    // The cycle check runs before the kind and format checks, so a link that closes a loop reports
    // the cycle even when its types also differ.
    if (wouldCreateCycle(source.workerId, target.workerId, connections)) {
        return "This connection would create a cycle in the workflow."
    }

    // Kind names are lowercased for display; for example, FILE to FOLDER yields "Output is file
    // but input expects folder."
    if (source.kind != target.kind) {
        return "Output is ${source.kind.name.lowercase()} but input expects ${target.kind.name.lowercase()}."
    }

    // Only INCOMPATIBLE blocks the link. Unlike formatMismatch, this message joins the raw lists,
    // so an empty list prints as empty text.
    return when (ArtifactFormatResolver.checkCompatibility(source.formats, target.formats)) {
        PortCompatibility.COMPATIBLE, PortCompatibility.UNKNOWN -> null
        PortCompatibility.INCOMPATIBLE -> "Output format ${source.formats.joinToString { it.id }} " +
            "cannot satisfy ${target.formats.joinToString { it.id }}."
    }
}

/**
 * The order of checks is no sources, then an existing worker-output link on a SINGLE input, then
 * several sources on a SINGLE input. For example, a SINGLE target with no existing links and
 * sourceCount 2 gets the "accepts one source" message.
 */
internal fun validateStaticSource(sourceCount: Int, target: CanvasConnectionTarget): String? {
    if (sourceCount == 0) return "Choose at least one source."
    if (target.cardinality == ArtifactCardinality.SINGLE && target.existingConnectionSourceCount > 0) {
        return "Input '${target.label}' already has a worker-output connection. " +
            "Remove it before binding a static source."
    }
    if (target.cardinality == ArtifactCardinality.SINGLE && sourceCount > 1) {
        return "Input '${target.label}' accepts one source."
    }
    return null
}

internal fun validateSource(source: CanvasStaticConnectionSource, target: CanvasConnectionTarget): String? {
    // A broken source is rejected before any occupancy or type check.
    if (source.isBroken) return "Source '${source.label}' is missing on disk."
    if (target.cardinality == ArtifactCardinality.SINGLE && target.totalSourceCount > 0) {
        return "Input '${target.label}' accepts one source. Unlink the current one first."
    }

    return when (source.kind) {
        // A static file needs a FILE input and an accepted format; a null format is accepted by
        // formatAccepts.
        CanvasSourceKind.STATIC_FILE -> when {
            target.kind != ArtifactKind.FILE -> "Source '${source.label}' is a file but '${target.label}' expects a folder."
            !formatAccepts(source.format, target.formats) ->
                "Source '${source.label}' has a format that '${target.label}' does not accept."
            else -> null
        }
        // A folder may feed either a FILE or a FOLDER input.
        CanvasSourceKind.STATIC_FOLDER -> if (target.kind != ArtifactKind.FILE && target.kind != ArtifactKind.FOLDER) {
            "Source '${source.label}' is a folder but '${target.label}' expects a file-like artifact."
        } else {
            null
        }
        // The missing-ID check comes first. A FOLDER artifact may feed a FILE input; otherwise the
        // kinds must match, and only FILE artifacts are also checked for format.
        CanvasSourceKind.PINNED_ARTIFACT -> when {
            source.pinnedArtifactId == null -> "Pinned source '${source.label}' is missing its reusable artifact ID."
            source.artifactKind == ArtifactKind.FOLDER && target.kind == ArtifactKind.FILE -> null
            source.artifactKind != target.kind -> "Pinned source '${source.label}' is ${source.artifactKind.name.lowercase()} but '${target.label}' expects ${target.kind.name.lowercase()}."
            source.artifactKind == ArtifactKind.FILE && !formatAccepts(source.format, target.formats) ->
                "Pinned source '${source.label}' has a format that '${target.label}' does not accept."
            else -> null
        }
        // Output artifacts are rejected whatever the target is.
        CanvasSourceKind.OUTPUT_ARTIFACT -> "Generated outputs must be pinned before they can be reused as inputs."
    }
}

/**
 * A null format is accepted by any input; otherwise the single format is checked as a one-element
 * list.
 */
internal fun formatAccepts(format: ArtifactFormat?, formats: List<ArtifactFormat>): Boolean =
    format == null || formatMismatch(listOf(format), formats) == null

internal fun formatMismatch(sourceFormats: List<ArtifactFormat>, targetFormats: List<ArtifactFormat>): String? {
    return when (ArtifactFormatResolver.checkCompatibility(sourceFormats, targetFormats)) {
        PortCompatibility.COMPATIBLE, PortCompatibility.UNKNOWN -> null
        // Empty lists are shown as the id of ArtifactFormat.any() in the message.
        PortCompatibility.INCOMPATIBLE -> "Output format ${(sourceFormats.ifEmpty { listOf(ArtifactFormat.any()) }).joinToString { it.id }} " +
            "cannot satisfy ${(targetFormats.ifEmpty { listOf(ArtifactFormat.any()) }).joinToString { it.id }}."
    }
}

private fun wouldCreateCycle(
    sourceWorkerId: String,
    targetWorkerId: String,
    connections: List<CanvasConnectionRef>,
): Boolean {
    // The adjacency map sends each fromWorkerId to its toWorkerIds. Duplicate edges are kept and
    // do not change the result.
    val graph = connections.groupBy { it.fromWorkerId }.mapValues { (_, refs) -> refs.map { it.toWorkerId } }
    // The search starts at the target and looks for the source. For example, with an existing edge
    // B to A, proposing A to B visits B, then A, which equals the source, so it returns true.
    return isReachable(mutableSetOf(), sourceWorkerId, graph, targetWorkerId)
}

private fun isReachable(
    visited: MutableSet<String>,
    source: String,
    graph: Map<String, List<String>>,
    current: String,
): Boolean {
    // Marking a node visited before the equality test ends the search on existing loops; a repeat
    // visit returns false.
    if (!visited.add(current)) return false
    if (current == source) return true
    // A worker with no outgoing edges has no key in the map and is treated as a dead end.
    return (graph[current] ?: emptyList()).any { isReachable(visited, source, graph, it) }
}
