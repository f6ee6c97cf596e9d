package com.quameren.desktop.mcp

import com.quameren.desktop.redaction.Redactor
import com.quameren.desktop.workerplugins.packages.IndexedWorkerPluginPackage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal class IpekMcpContextService(
    private val auditLog: IpekMcpAuditLog?,
    private val redactor: Redactor,
) {
    // Exact path match first, then exact title, then partial path and partial title matches.
    private fun findMarkdownSection(sections: List<MarkdownSection>, heading: String): MarkdownSection? {
        // Both the query and the candidates are normalized, so punctuation and case never block a
        // match. Within each tier, the first section in list order wins.
        val wanted = normalizeHeading(heading)
        return sections.firstOrNull { normalizeHeading(it.path) == wanted }
            ?: sections.firstOrNull { normalizeHeading(it.title) == wanted }
            ?: sections.firstOrNull { normalizeHeading(it.path).contains(wanted) }
            ?: sections.firstOrNull { normalizeHeading(it.title).contains(wanted) }
    }

    /**
     * Lowercasing happens first so the pattern keeps only ASCII letters and digits. Every other
     * run of characters becomes one space, so "API_v2 — Notes" becomes "api v2 notes".
     */
    private fun normalizeHeading(heading: String): String =
        heading.lowercase()
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()

    private fun auditProjectDocumentPatch(
        destructive: Boolean,
        ok: Boolean,
        errorCode: String?,
        message: String,
    ) {
        // This does nothing when there is no audit log.
        auditLog?.record(
            toolName = "patch_project_document",
            workflowId = null,
            workerId = null,
            destructive = destructive,
            ok = ok,
            errorCode = errorCode,
            message = message,
        )
    }

    private fun readMcpAuditLog(): IpekMcpContextResult {
        // A null audit log reads as having no entries.
        val entries = auditLog?.entries().orEmpty()
        val body = if (entries.isEmpty()) {
            "No MCP mutating calls have been recorded."
        } else {
            entries.joinToString("\n") { entry ->
                buildList {
                    add("timestampEpochMs=${entry.timestampEpochMs}")
                    add("tool=${entry.toolName}")
                    add("workflowId=${entry.workflowId ?: "<none>"}")
                    entry.workerId?.let { add("workerId=$it") }
                    add("destructive=${entry.destructive}")
                    add("ok=${entry.ok}")
                    entry.errorCode?.let { add("errorCode=$it") }
                    // Only the message passes through the redactor; the other fields are printed
                    // as stored.
                    add("message=${redactor.redact(entry.message)}")
                }.joinToString(" | ")
            }
        }
        // The result is ok even with no entries. The label reads "entry" only for exactly one
        // entry, so 0 gives "entries".
        return IpekMcpContextResult(
            ok = true,
            message = "Loaded ${entries.size} MCP audit entr${if (entries.size == 1) "y" else "ies"}.",
            blocks = listOf(
                IpekMcpContextBlock(
                    id = "mcp_audit_log",
                    title = "MCP Audit Log",
                    kind = "mcp_audit_log",
                    body = body,
                    orderHint = 10,
                )
            )
        )
    }

    /**
     * Because additionalProperties is false, any argument passed to such a tool is rejected by the
     * schema.
     */
    private fun emptyObjectSchema(): JsonObject = buildJsonObject {
        put("type", "object")
        put("properties", buildJsonObject {})
        put("additionalProperties", false)
    }

    private fun contextOutputSchema(): JsonObject = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            putJsonObject("ok") { put("type", "boolean") }
            putJsonObject("message") { put("type", "string") }
            putJsonObject("errorCode") { put("type", "string") }
            putJsonObject("blocks") { put("type", "array") }
            putJsonObject("nextActions") { put("type", "array") }
            putJsonObject("sdkVersion") { put("type", "string") }
            putJsonObject("referenceSection") { put("type", "string") }
            putJsonObject("contentHash") { put("type", "string") }
            putJsonObject("updatedAtEpochMs") {
                put("type", "integer")
                put("description", "When the Project document content last changed, as Unix epoch milliseconds. Does not imply it reflects all project changes.")
            }
            putJsonObject("pendingChanges") { put("type", "array") }
            putJsonObject("reviewToken") { put("type", "string") }
            putJsonObject("lastReviewedAtEpochMs") { put("type", "integer") }
            putJsonObject("contentOffsetChars") { put("type", "integer") }
            putJsonObject("contentReturnedChars") { put("type", "integer") }
            putJsonObject("contentTotalChars") { put("type", "integer") }
            putJsonObject("contentNextOffsetChars") { put("type", "integer") }
            putJsonObject("contentTruncated") { put("type", "boolean") }
        }
        // Only these three keys must be present. Any key not listed in properties is disallowed.
        putJsonArray("required") {
            add(JsonPrimitive("ok"))
            add(JsonPrimitive("message"))
            add(JsonPrimitive("blocks"))
        }
        put("additionalProperties", false)
    }

    private fun IndexedWorkerPluginPackage.workerPackageLine(): String {
        // Versions sort as plain strings, so "10" comes before "9".
        val versionLabels = manifest.versions
            .sortedBy { it.versionLabel }
            .joinToString(", ") { it.versionLabel + ":" + it.status.name }
        return "- ${manifest.workerPluginId}: ${manifest.displayName}; versions=[$versionLabels]"
    }

    /**
     * Two lowercase hex digits per byte; a negative byte such as -1 gives "ff".
     */
    private fun Byte.hex(): String = "%02x".format(this)

    private fun MarkdownSection.sectionIndexLine(): String {
        // Level 1 has no indent and level 3 gets four spaces.
        val indent = "  ".repeat((level - 1).coerceAtLeast(0))
        return "$indent- ${"#".repeat(level)} $title (section=\"$title\", chars=${content.length})"
    }
}
