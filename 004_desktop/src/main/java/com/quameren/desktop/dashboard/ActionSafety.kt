/*
 * Checks dashboard actions before they run. Capability checks compare against a CapabilityGrantSet
 * and throw DashboardException with a fixed code. parseExternalUrl rebuilds a user URL into a
 * canonical NormalizedDashboardUrl with a host label and provider category, and
 * checkExternalTarget takes that result and refuses hosts that resolve to local addresses. The
 * value and body helpers fill ActionValue placeholders from the setting and secret lookups passed
 * in, with limits on segment count and size.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.ActionBody
import com.quameren.dashboard.sdk.ActionStep
import com.quameren.dashboard.sdk.ActionValue
import java.awt.Desktop
import java.net.IDN
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI

internal object ActionSafety {
    /**
     * Holds exactly the codes thrown by the three require methods below.
     */
    val deniedCodes = setOf(
        "WORKFLOW_NOT_ALLOWED",
        "NETWORK_NOT_ALLOWED",
        "DATASTORE_WRITE_NOT_ALLOWED",
    )
    /**
     * Matches "run_" followed by 1 to 12 digits with no leading zero, so run_42 fits and run_042
     * or run_0 do not.
     */
    internal val runIdPattern = Regex("run_[1-9][0-9]{0,11}")
    internal val identifierPattern = Regex("[A-Za-z0-9_-]{1,120}")
    /**
     * Allows the HTTP token character set, 1 to 100 characters long.
     */
    internal val tokenPattern = Regex("[A-Za-z0-9!#$%&'*+.^_`|~-]{1,100}")
    /**
     * Entries are lowercase, so any comparison against them must fold case first.
     */
    internal val restrictedHeaders = setOf(
        "host",
        "content-length",
        "connection",
        "transfer-encoding",
        "upgrade",
    )
    internal val allowedMediaTypes = setOf(
        "application/json",
        "text/csv",
        "application/csv",
    )

    /**
     * The check is exact set membership, so a name differing only in case is refused.
     */
    fun requireWorkflowAllowed(grants: CapabilityGrantSet, workflowName: String) {
        if (workflowName !in grants.allowedWorkflows) {
            throw DashboardException(
                "WORKFLOW_NOT_ALLOWED",
                "This dashboard is not allowed to run workflow '$workflowName'.",
            )
        }
    }

    /**
     * Exact string membership with no suffix matching, so a grant for example.com does not cover
     * api.example.com.
     */
    fun requireNetworkAllowed(grants: CapabilityGrantSet, target: String) {
        if (target !in grants.allowedHosts) {
            throw DashboardException(
                "NETWORK_NOT_ALLOWED",
                "This dashboard is not allowed to call $target.",
            )
        }
    }

    fun requireDatastoreWritesAllowed(grants: CapabilityGrantSet) {
        if (!grants.allowsDatastoreWrites) {
            throw DashboardException(
                "DATASTORE_WRITE_NOT_ALLOWED",
                "Project DB writes are disabled for this dashboard.",
            )
        }
    }

    /**
     * Both checks are needed because a desktop can exist without browse support. The failure is an
     * IllegalStateException, not a DashboardException.
     */
    fun openInBrowser(uri: URI) {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw IllegalStateException("The system browser is unavailable.")
        }
        Desktop.getDesktop().browse(uri)
    }

    fun parseExternalUrl(value: String, allowHttp: Boolean): NormalizedDashboardUrl {
        val trimmed = value.trim()
        // The length is measured after trimming. Control characters below 0x20 and backslashes are
        // refused before URI parsing sees them.
        if (trimmed.length !in 1..4096 || trimmed.any { it.code < 0x20 || it == '\\' }) {
            throw DashboardException("INVALID_EXTERNAL_URL", "The external URL is invalid.")
        }
        val rawUri = runCatching { URI(trimmed) }.getOrElse {
            throw DashboardException("INVALID_EXTERNAL_URL", "The external URL is invalid.")
        }
        val scheme = rawUri.scheme?.lowercase()
        // http is accepted only when the caller passes allowHttp, and every other scheme is
        // refused.
        if (scheme != "https" && !(allowHttp && scheme == "http")) {
            throw DashboardException("INVALID_EXTERNAL_URL", "External links must use HTTPS.")
        }
        val authorityText = rawUri.rawAuthority.orEmpty()
        // The '@' test on the raw authority still catches credentials when URI treats the
        // authority as registry-based and leaves rawUserInfo null.
        if (rawUri.rawUserInfo != null || '@' in authorityText || authorityText.isBlank()) {
            throw DashboardException(
                "INVALID_EXTERNAL_URL",
                "External links cannot contain credentials and must name a host.",
            )
        }
        val authority = resolveHostAndPort(authorityText, rawUri.host, rawUri.port)
        // A bracketed IPv6 literal skips IDN conversion and is only lowercased.
        val host = if (authority.host.startsWith("[") && authority.host.endsWith("]")) {
            authority.host.lowercase()
        } else {
            val asciiHost = runCatching { IDN.toASCII(authority.host, IDN.USE_STD3_ASCII_RULES) }.getOrElse {
                throw DashboardException("INVALID_EXTERNAL_URL", "The external hostname is invalid.")
            }
            // Lowercasing and dropping a trailing dot make "Example.COM." and "example.com" give
            // the same host.
            asciiHost.lowercase().trimEnd('.')
        }
        if (host.isBlank()) {
            throw DashboardException("INVALID_EXTERNAL_URL", "The external hostname is invalid.")
        }
        val port = authority.port
        // A port of 0 from an overflowing port string fails here, because it is neither -1 nor in
        // 1..65535.
        if (port != -1 && port != 443 && port !in 1..65535) {
            throw DashboardException("INVALID_EXTERNAL_URL", "The external URL has an invalid port.")
        }
        val normalizedPort = if (scheme == "https" && port == 443) -1 else port
        // The multi-argument constructor quotes the host and adds brackets to an IPv6 literal,
        // which is why the brackets are removed first. The raw path, query and fragment are then
        // appended as is to keep their encoding, an empty path becomes "/", and normalize removes
        // "." and ".." segments.
        val uri = URI(
            scheme,
            null,
            host.removePrefix("[").removeSuffix("]"),
            normalizedPort,
            null,
            null,
            null,
        ).let { base ->
            URI(
                base.toString() + rawUri.rawPath.ifEmpty { "/" } +
                    (rawUri.rawQuery?.let { "?$it" } ?: "") +
                    (rawUri.rawFragment?.let { "#$it" } ?: ""),
            )
        }.normalize()
        // The port appears in the label only when it is not the default, for example
        // "example.com:8443".
        val displayHost = if (normalizedPort == -1) host else "$host:$normalizedPort"
        return NormalizedDashboardUrl(
            uri = uri,
            approvalHost = displayHost,
            providerCategory = providerFor(host),
        )
    }

    // Splits the raw authority itself when URI could not parse a server-based host.
    private fun resolveHostAndPort(
        authority: String,
        parsedHost: String?,
        parsedPort: Int,
    ): ParsedAuthority {
        // A host parsed by URI is used as is. The manual split only runs when URI found no
        // server-based host, such as for a non-ASCII name like "bücher.example:8443", which gives
        // host "bücher.example" and port 8443.
        if (parsedHost != null) return ParsedAuthority(parsedHost, parsedPort)
        if (authority.startsWith("[")) {
            val end = authority.indexOf(']')
            // An empty bracket pair "[]" or a missing ']' is refused.
            if (end <= 1) throw DashboardException("INVALID_EXTERNAL_URL", "The external hostname is invalid.")
            val host = authority.substring(0, end + 1)
            val remainder = authority.substring(end + 1)
            val port = when {
                remainder.isEmpty() -> -1
                // Text after ']' must be empty or a colon plus an integer. "[::1]x" or "[::1]:"
                // give null and throw.
                remainder.startsWith(":") -> remainder.drop(1).toIntOrNull()
                else -> null
            } ?: throw DashboardException("INVALID_EXTERNAL_URL", "The external URL has an invalid port.")
            return ParsedAuthority(host, port)
        }
        val colon = authority.lastIndexOf(':')
        // The host and port are split only when there is exactly one colon, so an unbracketed IPv6
        // address stays whole with port -1.
        if (colon > 0 && authority.indexOf(':') == colon) {
            val portText = authority.substring(colon + 1)
            if (portText.isNotEmpty() && portText.all { it.isDigit() }) {
                // Digits too large for Int become port 0, which the port check in parseExternalUrl
                // then rejects.
                return ParsedAuthority(authority.substring(0, colon), portText.toIntOrNull() ?: 0)
            }
        }
        return ParsedAuthority(authority, -1)
    }

    fun checkExternalTarget(target: NormalizedDashboardUrl) {
        requireNotLocalHost(target)
    }

    private fun requireNotLocalHost(target: NormalizedDashboardUrl) {
        val host = target.uri.host
        // localhost names are refused before any DNS lookup.
        if (host.equals("localhost", true) || host.endsWith(".localhost", true)) {
            throw DashboardException(
                "LOCAL_NETWORK_BLOCKED",
                "Direct HTTP actions cannot target this device.",
            )
        }
        val addresses = runCatching { InetAddress.getAllByName(host).toList() }.getOrElse {
            throw DashboardException(
                "HOST_RESOLUTION_FAILED",
                "The external service hostname could not be resolved.",
            )
        }
        // An empty result or any local address fails the whole host. The last test matches IPv6
        // unique-local addresses (fc00::/7) by masking the first byte.
        if (addresses.isEmpty() || addresses.any {
                it.isAnyLocalAddress ||
                    it.isLoopbackAddress ||
                    it.isLinkLocalAddress ||
                    it.isSiteLocalAddress ||
                    it.isMulticastAddress ||
                    (it is Inet6Address && (it.address[0].toInt() and 0xfe) == 0xfc)
            }
        ) {
            throw DashboardException(
                "LOCAL_NETWORK_BLOCKED",
                "Direct HTTP actions cannot target local networks.",
            )
        }
    }

    /**
     * The first matching step kind wins, so a list with both OpenExternal and RunWorkflow steps
     * reports "The workflow was queued."
     */
    private fun buildEventSummary(steps: List<DashboardActionStep>): String = when {
        steps.any { it is DashboardActionStep.RunWorkflowStep } -> "The workflow was queued."
        steps.any { it is DashboardActionStep.OpenRunStep } -> "The run was opened."
        steps.any { it is DashboardActionStep.OpenExternalStep } -> "The link was opened in your browser."
        steps.any { it is DashboardActionStep.HttpRequestStep } -> "The external request completed."
        steps.any { it is DashboardActionStep.DatastoreWriteStep } -> "Project DB was updated."
        else -> "The action completed."
    }

    /**
     * HTTP request and datastore steps have no kind of their own and fall through to "custom".
     */
    private fun classifySteps(steps: List<ActionStep>): String = when {
        steps.any { it is ActionStep.RunWorkflow } -> "run"
        steps.any { it is ActionStep.OpenRun } -> "open_run"
        steps.any { it is ActionStep.OpenExternal } -> "open_external"
        else -> "custom"
    }

    /**
     * A dotted suffix is required, so "api.github.com" maps to github but "notgithub.com" maps to
     * other.
     */
    private fun providerFor(host: String): String = when {
        host == "linear.app" || host.endsWith(".linear.app") -> "linear"
        host == "zendesk.com" || host.endsWith(".zendesk.com") -> "zendesk"
        host == "github.com" || host.endsWith(".github.com") -> "github"
        else -> "other"
    }

    /**
     * The internal entry points below only delegate to the private implementations.
     */
    internal fun actionKindOf(steps: List<ActionStep>): String = classifySteps(steps)

    internal fun eventSummary(steps: List<DashboardActionStep>): String = buildEventSummary(steps)

    internal fun encodeBodyOf(
        body: ActionBody,
        setting: (String) -> String?,
        secret: (String) -> String?,
    ): Pair<String, String> = encodeBody(body, setting, secret)

    internal fun resolveValueOf(
        actionValue: ActionValue,
        setting: (String) -> String?,
        secret: (String) -> String?,
    ): String = resolveValue(actionValue, setting, secret)

    /**
     * A Literal is returned unchanged. A setting or secret the lookup cannot supply throws, and
     * the message does not include the missing name.
     */
    private fun resolveValue(
        actionValue: ActionValue,
        setting: (String) -> String?,
        secret: (String) -> String?,
    ): String = when (actionValue) {
        is ActionValue.Literal -> actionValue.value
        is ActionValue.Setting -> setting(actionValue.name)
            ?: throw DashboardException("SETTING_MISSING", "A required dashboard setting is missing.")
        is ActionValue.Secret -> secret(actionValue.name)
            ?: throw DashboardException("SECRET_MISSING", "A required dashboard secret is missing.")
    }

    private fun encodeBody(
        body: ActionBody,
        setting: (String) -> String?,
        secret: (String) -> String?,
    ): Pair<String, String> {
        // The segment count is checked before any value is resolved, so a body with 101 segments
        // fails without calling either lookup.
        if (body.segments.size > 100) {
            throw DashboardException(
                "HTTP_REQUEST_TOO_LARGE",
                "The HTTP action body has too many segments.",
            )
        }
        var totalBytes = 0
        val merged = buildString {
            body.segments.forEach { segment ->
                val text = resolveValue(segment, setting, secret)
                // The running total counts UTF-8 bytes, not characters, and the check runs after
                // each segment, so it fails as soon as the sum passes 1048576.
                totalBytes += text.encodeToByteArray().size
                if (totalBytes > 1048576) {
                    throw DashboardException(
                        "HTTP_REQUEST_TOO_LARGE",
                        "The HTTP action body exceeds 1 MiB.",
                    )
                }
                append(text)
            }
        }
        // Returns the body's media type paired with the joined text.
        return body.mediaType to merged
    }

    /**
     * The host keeps its brackets for IPv6 literals, and port -1 means none was given.
     */
    private data class ParsedAuthority(
        val host: String,
        val port: Int,
    )
}
