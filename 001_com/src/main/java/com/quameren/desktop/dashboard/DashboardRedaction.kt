/*
 * Builds a bounded, masked copy of a multi-valued string map, masking whole keys by name and
 * single values by content.
 */
package com.quameren.desktop.dashboard

import kotlin.text.Regex

// Drops internal "_ipek_" entries, keeps at most 40 keys in sorted order and redacts sensitive keys and values.
internal fun sanitize(value: Map<String, List<String>>): Map<String, List<String>> =
    value
        .entries
        .asSequence()
        .filterNot { it.key.startsWith("_ipek_") }
        .sortedBy { it.key }
        .take(40)
        .associate { entry ->
            entry.key.take(100) to if (sensitiveKeys.containsMatchIn(entry.key)) {
                listOf("[redacted]")
            } else {
                entry.value.take(20).map(::redactValue)
            }
        }

/**
 * Case-insensitive substring match, so a key like "tokenCount" is also redacted.
 */
private val sensitiveKeys = Regex(
    "(?i)(secret|token|password|credential|api[_-]?key|authorization)"
)

private val sensitiveValues = Regex(
    "(?i)\\bBearer\\s+[A-Za-z0-9._~+/=-]{12,}\\b" +
        "|\\b(?:sk|rk|ghp|github_pat|xox[baprs])-?[A-Za-z0-9_.~+=-]{16,}\\b"
)

private fun redactValue(value: String): String =
    when {
        // URLs are masked whole before the pattern check; other values are cut to 500 characters.
        value.startsWith("https://", ignoreCase = true) ||
            value.startsWith("http://", ignoreCase = true) ->
            "[URL redacted]"
        sensitiveValues.containsMatchIn(value) -> "[redacted]"
        else -> value.take(500)
    }
