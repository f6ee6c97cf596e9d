package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.Workflow

import java.security.MessageDigest

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Encoded output feeds every revision hash, so changing this configuration changes all keys. With
 * the library default, properties left at their default value are omitted.
 */
private val json = Json { configureJson(this) }

/**
 * Computes a content-addressed revision for a [Workflow].
 *
 * Algorithm:
 *   1. Convert to a stable snapshot containing only the relevant fields.
 *   2. Recursively sort all object keys lexicographically (UTF-16 code unit order).
 *   3. Encode to compact JSON.
 *   4. SHA-256 hash of the UTF-8 bytes.
 *   5. Lowercase hex.
 *   6. Truncate to first 32 characters.
 */
public fun revisionOf(workflow: Workflow): WorkflowRevision {
    // Graph and config are hashed separately, so a config-only edit changes only the config half.
    val graph = serializeCanonical(
        WorkflowGraphRevisionSnapshot.fromWorkflow(workflow),
        WorkflowGraphRevisionSnapshot.serializer(),
    )
    val config = serializeCanonical(
        WorkflowConfigRevisionSnapshot.fromWorkflow(workflow),
        WorkflowConfigRevisionSnapshot.serializer(),
    )
    return WorkflowRevision(graph = graph, config = config)
}

/**
 * Returns the single canonical revision key for a [Workflow].
 * Equivalent to `revisionOf(workflow).key` but kept as a convenience.
 */
public fun revisionKeyOf(workflow: Workflow): String = revisionOf(workflow).key

/**
 * Computes the SHA-256 hash of [input] (UTF-8) and returns the full
 * lowercase hex string with no separators.
 */
public fun sha256Hex(input: String): String {
    // A new digest is made per call because MessageDigest instances hold state and are not
    // thread-safe.
    val digest = MessageDigest.getInstance("SHA-256")
    val bytes = digest.digest(input.toByteArray(Charsets.UTF_8))
    // Each byte gives exactly two lowercase digits, e.g. 0x0a as "0a" and -1 as "ff", so output is
    // 64 chars.
    return bytes.joinToString("") { b -> "%02x".format(b) }
}

/**
 * Returns a copy of [element] with every JSON object's keys sorted lexicographically
 * (UTF-16 code unit order). Array order is preserved; values are recursed.
 */
public fun canonicalize(element: JsonElement): JsonElement = sortKeysRecursively(element)

// --- Canonicalization helpers ---

private fun sortKeysRecursively(element: JsonElement): JsonElement = when (element) {
    is JsonObject -> JsonObject(
        element.entries
            .sortedBy { it.key }
            .associate { (key, value) -> key to sortKeysRecursively(value) }
    )
    is JsonArray -> JsonArray(element.map(::sortKeysRecursively))
    is kotlinx.serialization.json.JsonPrimitive,
    is kotlinx.serialization.json.JsonNull -> element
}

private fun <T> serializeCanonical(
    value: T,
    serializer: KSerializer<T>,
): String {
    val tree = json.encodeToJsonElement(serializer, value)
    // Sorting keys makes the hash independent of property declaration order and map insertion
    // order.
    val sorted = sortKeysRecursively(tree)
    val payload = json.encodeToString(JsonElement.serializer(), sorted)
    val full = sha256Hex(payload)
    // 32 hex chars keep the first 128 bits of the digest.
    return full.take(32)
}

private fun configureJson(builder: JsonBuilder) {
    builder.ignoreUnknownKeys = true
    // Compact output is part of the hashed bytes, so whitespace must not change.
    builder.prettyPrint = false
}

/** The workflow's revision key: changes whenever its graph or its configuration changes. */
public val Workflow.revisionKey: String get() = revisionKeyOf(this)
