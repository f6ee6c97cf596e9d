/*
 * Accepts a URL only if it is plain http, has the base URL's host and port, carries no user info
 * and has a decoded path starting with the base path. Interactive routes must also pass a route
 * check on the still-encoded path.
 */
package com.quameren.desktop.dashboard

import java.net.URI

internal class BaseUrlMatcher(rawUrl: String) {
    private val uri = URI(rawUrl)
    private val basePath = uri.path

    fun isUnderBasePath(url: String?): Boolean {
        val parsed = runCatching { URI(url.orEmpty()) }.getOrNull() ?: return false
        return "http".equals(parsed.scheme, ignoreCase = true) &&
            parsed.host == uri.host &&
            parsed.port == uri.port &&
            parsed.rawUserInfo == null &&
            parsed.path.startsWith(basePath)
    }

    fun isInteractiveRoute(url: String?): Boolean {
        if (!isUnderBasePath(url)) return false
        val parsed = URI(url)
        val rawPath = parsed.rawPath
        if (!rawPath.startsWith(basePath)) return false
        // For example, base /dash/ with raw path /dash/app/r_1 leaves app/r_1, which matches,
        // while app/r/1 fails because matches needs the whole remainder.
        return INTERACTIVE_ROUTE_PATTERN.matches(rawPath.removePrefix(basePath))
    }

    private companion object {
        private val INTERACTIVE_ROUTE_PATTERN = Regex("(interactive|app)/[A-Za-z0-9_-]{1,80}")
    }
}
