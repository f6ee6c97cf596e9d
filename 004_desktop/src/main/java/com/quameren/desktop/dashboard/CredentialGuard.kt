/*
 * Rejects dashboard text that seems to hold a hard-coded credential by testing it against fixed
 * regular expressions and throwing on a hit.
 */
package com.quameren.desktop.dashboard

import kotlin.text.Regex

object CredentialGuard {

    /**
     * Patterns are tried in list order, so the reported hit comes from the first pattern that
     * matches, which is not always the earliest in the text.
     */
    internal val credentialPatterns = listOf(
        Regex("(?i)\\bBearer\\s+[A-Za-z0-9._~+/=-]{12,}\\b"),
        Regex("\\b(?:sk|rk|pk|ghp|github_pat|xox[baprs])-?[A-Za-z0-9_-]{16,}\\b"),
        Regex("\\bAIza[A-Za-z0-9_-]{20,}\\b"),
        Regex("(?i)(?:api[_-]?key|access[_-]?token|client[_-]?secret|password)\\s*[=:]\\s*\"[^\"\\r\\n]{8,}\""),
    )

    fun requireNoSecrets(text: String, fileName: String = "Dashboard.kt") {
        val match = credentialPatterns.firstNotNullOfOrNull { it.find(text) }
            ?: return
        val line = text.substring(0, match.range.first).count { it == '\n' } + 1
        throw IllegalArgumentException(
            "$fileName line $line contains a probable hard-coded credential. Keep credentials in app-owned settings, never in browser JavaScript.",
        )
    }
}
