/*
 * Decides whether an incoming request may proceed: validate runs the enabled, Host, Origin and
 * bearer-token checks in that order and returns a decision with an HTTP status and reason code.
 * Host and Origin must both name a loopback host on the configured port, and the token must equal
 * the configured one.
 */
package com.quameren.desktop.mcp

import java.net.URI
import java.security.MessageDigest

internal class IpekMcpSecurity(
    private val configuration: IpekMcpConfiguration
) {
    /**
     * The first failing check decides the result, so a disabled server answers 404 even to a
     * request with a valid token.
     */
    fun validate(request: IpekMcpRequestSecurity): IpekMcpSecurityDecision {
        if (!configuration.enabled) {
            return deny(404, "mcp_disabled")
        }
        if (!isAllowedHost(request.hostHeader)) {
            return deny(403, "invalid_host")
        }
        if (!isAllowedOrigin(request.originHeader)) {
            return deny(403, "invalid_origin")
        }
        if (!isAuthorized(request.authorizationHeader)) {
            return deny(401, "invalid_token")
        }
        return IpekMcpSecurityDecision(
            allowed = true,
            statusCode = 200,
            reason = "ok"
        )
    }

    private fun isAllowedHost(hostHeader: String?): Boolean {
        val host = hostHeader?.trim().orEmpty()
        if (host.isBlank()) {
            return false
        }
        // A Host without a port, such as "localhost", is rejected; "LOCALHOST:8080" passes when
        // the configured port is 8080.
        val (hostName, port) = splitHostPort(host) ?: return false
        return port == configuration.port && hostName.lowercase() in allowedHosts
    }

    private fun isAllowedOrigin(originHeader: String?): Boolean {
        val origin = originHeader?.trim().orEmpty()
        if (origin.isBlank()) {
            // Requests without an Origin header pass; only a supplied Origin has to match.
            return true
        }
        val uri = runCatching { URI(origin) }.getOrNull() ?: return false
        val originScheme = uri.scheme?.lowercase()
        // URI.host keeps IPv6 brackets, such as "[::1]", so they are stripped before matching the
        // allowed set.
        val originHost = uri.host?.lowercase()?.removeSurrounding("[", "]")
        val originPort = when {
            uri.port > 0 -> uri.port
            originScheme == "http" -> 80
            originScheme == "https" -> 443
            else -> -1
        }
        return originScheme in allowedOriginSchemes &&
            originHost in allowedHosts &&
            originPort == configuration.port
    }

    private fun isAuthorized(authorizationHeader: String?): Boolean {
        val authorization = authorizationHeader?.trim().orEmpty()
        val separator = authorization.indexOf(' ')
        // With no space the header cannot be a scheme followed by a token.
        if (separator <= 0) {
            return false
        }
        val scheme = authorization.substring(0, separator)
        if (!scheme.equals("Bearer", ignoreCase = true)) {
            return false
        }
        val token = authorization.substring(separator + 1)
        // A blank configured token makes every request fail this check.
        if (token.isBlank() || configuration.token.isBlank()) {
            return false
        }
        // MessageDigest.isEqual does not stop at the first differing byte.
        return MessageDigest.isEqual(
            token.encodeToByteArray(),
            configuration.token.encodeToByteArray()
        )
    }

    private fun splitHostPort(value: String): Pair<String, Int>? {
        return if (value.startsWith("[")) {
            val end = value.indexOf(']')
            if (end <= 1) {
                return null
            }
            val hostName = value.substring(1, end)
            // "[::1]:8080" yields "::1" and 8080; a missing port leaves an empty string and
            // returns null.
            val rawPort = value.substring(end + 1).removePrefix(":")
            val port = rawPort.toIntOrNull() ?: return null
            hostName to port
        } else {
            val separator = value.lastIndexOf(':')
            // Splitting at the last colon gives "localhost" and 8080 from "localhost:8080"; an
            // empty host or empty port returns null.
            if (separator <= 0 || separator == value.lastIndex) {
                return null
            }
            val hostName = value.substring(0, separator)
            val port = value.substring(separator + 1).toIntOrNull() ?: return null
            hostName to port
        }
    }

    private fun deny(statusCode: Int, reason: String): IpekMcpSecurityDecision {
        return IpekMcpSecurityDecision(
            allowed = false,
            statusCode = statusCode,
            reason = reason
        )
    }

    private companion object {
        /**
         * Stored lowercase and without brackets, matching how both host checks normalize their
         * input.
         */
        val allowedHosts = setOf("127.0.0.1", "localhost", "::1")
        val allowedOriginSchemes = setOf("http", "https")
    }
}
