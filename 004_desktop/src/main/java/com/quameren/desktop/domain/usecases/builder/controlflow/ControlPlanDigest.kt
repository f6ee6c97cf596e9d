package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.usecases.builder.canonicalize
import com.quameren.desktop.domain.usecases.builder.sha256Hex
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement

/**
 * Digest of a single [WorkflowControl.Route]'s revision snapshot: its id, decision source, paths,
 * matching join and evaluator version, serialized canonically and hashed.
 */
fun routeDigest(route: WorkflowControl.Route): String {
    // Paths keep the route's own order rather than being sorted, so reordering a route's paths
    // changes its digest.
    val snapshot = RouteRevisionSnapshot(
        route.id,
        route.decisionSource,
        route.paths
            .map { RoutePathRevisionSnapshot(it.id, it.predicate, it.terminal) },
        route.matchingJoinId,
        route.evaluatorVersion,
    )
    // The hash covers the compact encoding of canonicalize's output, so any change to canonicalize
    // changes every digest.
    val tree = canonicalize(json.encodeToJsonElement(RouteRevisionSnapshot.serializer(), snapshot))
    return sha256Hex(json.encodeToString(JsonElement.serializer(), tree))
}

/**
 * Digest of the control-flow surface of a workflow: every control node (routes carry their
 * revision snapshot, joins their pairing), every control connection, and every exclusive-input
 * group. Lists are sorted by id here so source ordering never influences the hash.
 */
fun planDigest(workflow: Workflow): String {
    // Route records carry the same fields routeDigest hashes. The sort is stable, so records with
    // equal ids keep their source order.
    val records = workflow.controls
        .map { control ->
            when (control) {
                is WorkflowControl.Route -> ControlDigestRecord.Route(
                    control.id,
                    control.decisionSource,
                    control.paths
                        .map { RoutePathRevisionSnapshot(it.id, it.predicate, it.terminal) },
                    control.matchingJoinId,
                    control.evaluatorVersion,
                )
                is WorkflowControl.Join -> ControlDigestRecord.Join(
                    control.id,
                    control.routeId,
                )
            }
        }
        .sortedBy { it.id }
    val snapshot = ControlPlanDigestSnapshot(
        records,
        workflow.controlConnections.sortedBy { it.id },
        workflow.exclusiveInputGroups.sortedBy { it.id },
    )
    val tree = canonicalize(json.encodeToJsonElement(ControlPlanDigestSnapshot.serializer(), snapshot))
    return sha256Hex(json.encodeToString(JsonElement.serializer(), tree))
}

// ── Format predicates ──

/** A string that strictly parses as a canonical UUID (rejects braces, uppercase, or junk). */
private fun parsesAsUuid(s: String): Boolean =
    runCatching { UUID.fromString(s).toString() == s }.getOrDefault(false)

/** True when [s] is a safe, relative, `/`-separated path (no traversal, no absolute prefixes). */
private fun isSafeDigestRelativePath(s: String): Boolean {
    // Backslashes are rejected outright, so only `/` separates segments on every platform.
    if (s.isBlank() || s.contains('\\')) return false
    // File.isAbsolute depends on the host OS. On Windows "/a" is not absolute, and on Unix "C:/a"
    // is not, hence the two explicit checks below.
    if (File(s).isAbsolute) return false
    if (s.startsWith('/')) return false
    if (WINDOWS_ABSOLUTE_REGEX.matches(s)) return false
    val segments = s.split('/')
    if (segments.isEmpty()) return false
    // Empty segments reject "a//b" and a trailing "/". Blank, "." and ".." segments are rejected
    // too.
    return segments.all { it.isNotBlank() && it != "." && it != ".." }
}

/** True when [s] (a leading `/`) holds only valid RFC 6901 `~0`/`~1` escape pairs. */
private fun isValidTildeEscape(s: String): Boolean {
    if (!s.startsWith('/')) return false
    var i = 0
    while (i < s.length) {
        val c = s[i]
        if (c == '~') {
            // A lone trailing "~" is invalid, e.g. "/a~".
            val next = s.getOrNull(i + 1) ?: return false
            if (next != '0' && next != '1') return false
            // Skips the escape digit, so "/a~01" reads as "~0" then "1" and is valid, while "/a~2"
            // is not.
            i++
        }
        i++
    }
    return true
}

private val WINDOWS_ABSOLUTE_REGEX = Regex("^[A-Za-z]:[\\\\/].*")

/** The stable node key used for control-flow connection endpoints. */
private fun nodeKeyOf(ref: WorkflowNodeRef): String = when (ref) {
    is WorkflowNodeRef.Worker -> "worker:${ref.workerId}"
    is WorkflowNodeRef.Control -> "control:${ref.controlId}"
}

private val json: Json = Json { configureJson(this) }

private fun configureJson(builder: JsonBuilder) {
    // Fields equal to their defaults still enter the hash. Turning this off would change stored
    // digests.
    builder.encodeDefaults = true
    builder.ignoreUnknownKeys = false
    // Compact output keeps whitespace out of the hashed text.
    builder.prettyPrint = false
    // Polymorphic records are tagged under this key, so renaming it changes every digest.
    builder.classDiscriminator = "type"
}
