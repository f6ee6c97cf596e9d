/*
 * Decides whether a dashboard request is accepted by checking, in order, its host, origin, fetch
 * site and session token. The first check that fails gives a 403 with its reason code; otherwise
 * the result is 200 "ok". Only loopback names on the configured port pass the host and origin
 * checks.
 */
package com.quameren.desktop.dashboard

import androidx.compose.runtime.internal.StabilityInferred
import java.net.URI
import java.security.MessageDigest

@StabilityInferred(parameters = 1)
class RequestSecurityChecker(
    private val port: Int,
    private val sessionToken: String,
) {
    fun check(request: RequestContext): DashboardSecurityDecision = when {
        !isAllowedHost(request.host()) -> reject("invalid_host")
        !isAllowedOrigin(request.origin()) -> reject("invalid_origin")
        !isAllowedFetchSite(request.fetchSite()) -> reject("cross_site_request")
        !isSessionValid(request.session()) -> reject("invalid_session")
        else -> DashboardSecurityDecision(allowed = true, statusCode = 200, reason = "ok")
    }

    private fun isAllowedHost(value: String?): Boolean {
        // The host needs an explicit port equal to port: "localhost:8080" with port 8080 passes,
        // while a bare "localhost" fails to parse.
        val (host, hostPort) = parseHostPort(value?.trim().orEmpty()) ?: return false
        return hostPort == port && host.lowercase() in allowedHosts
    }

    private fun isAllowedOrigin(value: String?): Boolean {
        val origin = value?.trim().orEmpty()
        if (origin.isEmpty()) return true
        val uri = runCatching { URI(origin) }.getOrNull() ?: return false
        // URI keeps IPv6 brackets in host, hence removeSurrounding. uri.port is -1 when omitted,
        // and a trailing slash gives rawPath "/", so both fail.
        return uri.scheme.equals("http", ignoreCase = true) &&
            uri.host?.lowercase()?.removeSurrounding("[", "]") in allowedHosts &&
            uri.port == port &&
            uri.rawUserInfo == null &&
            uri.rawPath.isNullOrEmpty() &&
            uri.rawQuery == null &&
            uri.rawFragment == null
    }

    /**
     * Absent, "none", "same-origin" and "same-site" pass; "cross-site" or any other value is
     * rejected.
     */
    private fun isAllowedFetchSite(value: String?): Boolean =
        value
            ?.trim()
            ?.lowercase()
            .orEmpty()
            .let { site -> site.isEmpty() || site == "none" || site == "same-origin" || site == "same-site" }

    private fun isSessionValid(value: String?): Boolean {
        val supplied = value?.encodeToByteArray() ?: return false
        val expected = sessionToken.encodeToByteArray()
        // A null or empty token never matches; MessageDigest.isEqual does not stop at the first
        // differing byte.
        return supplied.isNotEmpty() && MessageDigest.isEqual(supplied, expected)
    }

    private fun parseHostPort(value: String): Pair<String, Int>? {
        if (value.startsWith("[")) {
            val end = value.indexOf(']')
            // The bracketed form needs a non-empty address and ":port" right after "]", so
            // "[::1]:8080" gives ("::1", 8080).
            if (end <= 1 || end + 1 >= value.length || value[end + 1] != ':') return null
            return value.substring(1, end) to (value.substring(end + 2).toIntOrNull() ?: return null)
        }
        // The last colon splits host from port, so "::1:8080" gives ("::1", 8080); an empty host
        // or empty port returns null.
        val separator = value.lastIndexOf(':')
        if (separator <= 0 || separator == value.lastIndex) return null
        return value.substring(0, separator) to (value.substring(separator + 1).toIntOrNull() ?: return null)
    }

    private fun reject(reason: String): DashboardSecurityDecision =
        DashboardSecurityDecision(allowed = false, statusCode = 403, reason = reason)

    private companion object {
        @JvmField
        val allowedHosts: Set<String> = setOf("127.0.0.1", "localhost", "::1")
    }
}
