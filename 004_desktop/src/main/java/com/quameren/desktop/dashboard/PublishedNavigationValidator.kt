/*
 * Decides whether a link in a published dashboard may be followed: absolute links yield
 * "external", relative ones yield "view", and anything else throws IllegalArgumentException
 * through require. Relative links are resolved against the current page's directory by the
 * companion helper and must land on a prepared page.
 */
package com.quameren.desktop.dashboard

import java.net.URI
import java.util.Locale

/**
 * Classifies published navigation as an approved external HTTPS link or a prepared dashboard page,
 * rejecting anything else.
 */
internal class PublishedNavigationValidator(
    private val pagePath: String,
    private val preparedPages: Set<String>,
    private val approvedHosts: Set<String>,
) {
    fun classifyNavigation(raw: String): String {
        val uri = runCatching { URI(raw) }.getOrNull()
        require(
            raw.length <= 16384 &&
                uri != null &&
                '\\' !in raw,
        ) { "Invalid published navigation." }
        return if (uri.isAbsolute) {
            // Only the default port (-1) or 443 passes. The host is lowercased before lookup, so
            // approvedHosts entries must be lowercase to match.
            require(
                uri.scheme == "https" &&
                    uri.userInfo == null &&
                    uri.port in listOf(-1, 443) &&
                    uri.host?.lowercase(Locale.ROOT) in approvedHosts,
            ) { "Published evidence links must use an approved HTTPS host." }
            "external"
        } else {
            val target = resolvePublishedPath(pagePath, raw)
            require(
                uri.rawAuthority == null &&
                    !raw.startsWith('/') &&
                    uri.rawFragment == null &&
                    target != null &&
                    target in preparedPages,
            ) { "Published navigation must resolve to a prepared dashboard page." }
            // Checked after the path check, so a query link to an unprepared page gets the generic
            // page error instead of this guidance.
            require(uri.rawQuery.isNullOrEmpty()) {
                "Interactive publication cannot replay server-rendered query links. Render the complete bounded " +
                    "collection and handle search/filter/sort locally, or declare a finite route for " +
                    "each data state."
            }
            "view"
        }
    }

    companion object {
        /**
         * Resolves a relative link against the directory of [base]. Returns null for anything that is not a
         * plain relative path or that climbs above the root.
         */
        internal fun resolvePublishedPath(base: String, raw: String): String? {
            val parsed = runCatching { URI(raw) }.getOrNull() ?: return null
            if (parsed.isAbsolute || parsed.rawAuthority != null || raw.startsWith('/') || '\\' in raw ||
                '%' in parsed.rawPath
            ) return null
            // For base "reports/a/index.html" and raw "../b.html", the deque starts as [reports,
            // a], pops a, then pushes b.html, giving "reports/b.html". A raw of "../../../x" pops
            // past the root and returns null.
            val segments = ArrayDeque(base.substringBeforeLast('/', "").split('/').filter { it.isNotEmpty() })
            parsed.rawPath.split('/').forEach { segment ->
                when (segment) {
                    "", "." -> Unit
                    ".." -> if (segments.isEmpty()) return null else segments.removeLast()
                    else -> segments.addLast(segment)
                }
            }
            return segments.joinToString("/")
        }
    }
}
