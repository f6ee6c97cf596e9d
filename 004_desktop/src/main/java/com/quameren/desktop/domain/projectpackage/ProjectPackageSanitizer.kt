package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.data.marketplace.projects.ProjectPackageBlankedValue
import com.quameren.desktop.data.marketplace.workflows.PortableWorkflow
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageExporter

/**
 * Finds possibly host-specific values (machine-local paths, e-mail addresses,
 * internal URL hosts, @-handles) in workflow worker configs and dashboard
 * settings, and blanks the values selected for blanking.
 */
object ProjectPackageSanitizer {
    /** Credential-name pattern shared with the workflow exporter. */
    val credentialNameRegex: Regex = WorkflowPackageExporter.credentialPattern

    /**
     * Anchored at the start, so only values that begin with a home (~), a listed Unix root, a
     * drive letter such as C:\ or a UNC \\ prefix are flagged; a path later in the text is not.
     */
    private val localPathRegex = Regex(
        "^(?:~[\\\\/]|/(?:Users|home|private|tmp|var|etc|Volumes|mnt|opt|srv)/|" +
            "[A-Za-z]:[\\\\/]|\\\\\\\\)"
    )

    private val emailRegex = Regex("(?i)\\b[\\w.+-]+@[\\w-]+\\.[\\w.-]+\\b")

    // An @-handle at the start of the value or after whitespace, so email
    // addresses (matched above) don't also read as a handle.
    private val handleRegex = Regex("(^|\\s)@[A-Za-z0-9_]{2,}")

    /**
     * The host capture stops at a slash, whitespace, colon, ? or #, so a port or path never
     * reaches isInternalHost.
     */
    private val urlRegex = Regex("(?i)\\bhttps?://([^/\\s:?#]+)")

    // A host counts as internal when it is localhost, ends in .local, is an IPv4
    // address, or has three or more labels and its first label isn't a common
    // public one (www/api/app/eu/us/cdn/…). api.stripe.com and eu.example.com
    // aren't flagged; internal.corp.example and 10.1.2.3 are.
    private val ipAddressRegex = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")
    private val commonHostLabels =
        setOf("www", "api", "app", "eu", "us", "cdn", "hooks", "uploads", "docs", "static")

    /**
     * Reason a raw value is considered possibly host-specific, or null when it
     * isn't flagged. First match wins.
     */
    fun classifyValue(value: String): String? {
        // The order sets the reported reason: a value holding both a local path and an e-mail
        // address is reported as local_path.
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return null
        if (localPathRegex.containsMatchIn(trimmed)) return "local_path"
        if (emailRegex.containsMatchIn(trimmed)) return "email"
        // A value is flagged when any one of its URLs has an internal host; public hosts pass.
        if (urlRegex.findAll(trimmed).any { isInternalHost(extractHostName(it)) })
            return "url_host"
        if (handleRegex.containsMatchIn(trimmed)) return "handle"
        return null
    }

    private fun isInternalHost(host: String): Boolean {
        if (host == "localhost" || host.endsWith(".local") || ipAddressRegex.matches(host))
            return true
        val parts = host.split('.')
        // For example, internal.corp.example splits into 3 labels and its first label isn't
        // common, so it is internal; example.com has only 2 labels and is not.
        return parts.size >= 3 && parts.first() !in commonHostLabels
    }

    private fun extractHostName(match: MatchResult): String =
        match.groupValues[1].lowercase()

    /** Scan one loaded workflow's worker param leaves for suspicious values. */
    fun collectWorkflowValues(
        portable: PortableWorkflow,
        workflowSlug: String,
    ): List<ReviewRow> {
        val rows = mutableListOf<ReviewRow>()
        for (worker in portable.workers) {
            val workerName = worker.displayName?.takeIf { it.isNotBlank() }
                ?: worker.pluginId.substringAfterLast('.')
            // Only string leaves are produced, so numbers, booleans and values nested deeper than
            // list → map are never classified.
            for ((path, value) in flattenValues(worker.config.parameters)) {
                val reason = classifyValue(value) ?: continue
                rows += ReviewRow(
                    key = ReviewRowKey(workflowSlug = workflowSlug, worker = worker.ref, paramPath = path),
                    ownerLabel = portable.name,
                    location = workerName,
                    value = value,
                    reason = reason,
                )
            }
        }
        return rows
    }

    /** Scan one dashboard's settings for suspicious values. */
    fun collectSettingValues(
        dashboardId: String,
        dashboardName: String,
        settings: Map<String, String>,
    ): List<ReviewRow> {
        val rows = mutableListOf<ReviewRow>()
        for ((key, value) in settings) {
            val reason = classifyValue(value) ?: continue
            rows += ReviewRow(
                key = ReviewRowKey(dashboardId = dashboardId, paramPath = listOf(key)),
                ownerLabel = dashboardName,
                location = "Settings",
                value = value,
                reason = reason,
            )
        }
        return rows
    }

    /**
     * Blank the selected rows (string leaves at their path) in the workflow,
     * returning the sanitized portable plus a record for each blanked leaf.
     */
    fun blankWorkflowSelections(
        portable: PortableWorkflow,
        workflowSlug: String,
        keys: Set<ReviewRowKey>,
    ): Pair<PortableWorkflow, List<ProjectPackageBlankedValue>> {
        // Keys for other workflows are ignored; with none left, the input is returned unchanged
        // with no records.
        val mine = keys.filter { it.workflowSlug == workflowSlug }
        if (mine.isEmpty()) return portable to emptyList()
        val blanked = mutableListOf<ProjectPackageBlankedValue>()
        val workers = portable.workers.map { worker ->
            val paths = mine.filter { it.worker == worker.ref }.map { it.paramPath }
            if (paths.isEmpty()) return@map worker
            var params: Map<String, Any?> = worker.config.parameters
            for (path in paths) {
                val updated = blankValueAtPath(params, path)
                // Structural map equality: a path that no longer resolves, or whose leaf isn't a
                // string, leaves params equal, so no record is added.
                if (updated != params) {
                    val workerName = worker.displayName?.takeIf { it.isNotBlank() }
                        ?: worker.pluginId.substringAfterLast('.')
                    blanked += ProjectPackageBlankedValue(
                        workflowSlug = workflowSlug,
                        worker = worker.ref,
                        paramPath = path,
                        reason = "user_choice",
                        label = "${portable.name} · $workerName · ${path.joinToString(".")}",
                    )
                }
                // Updates build on each other so several paths on one worker all land in the same
                // parameters.
                params = updated
            }
            // blankValueAtPath only replaces existing values, so no top-level value is null.
            @Suppress("UNCHECKED_CAST")
            worker.copy(config = worker.config.copy(parameters = params as Map<String, Any>))
        }
        return portable.copy(workers = workers) to blanked
    }

    /** Flatten one worker's parameter map into (path, value) string leaves. */
    internal fun flattenValues(
        parameters: Map<String, Any?>,
    ): List<Pair<List<String>, String>> {
        val out = mutableListOf<Pair<List<String>, String>>()
        // Sorted so rows come out in a stable order across runs.
        for ((key, value) in parameters.toSortedMap()) {
            when (value) {
                is String -> if (value.isNotBlank()) out += listOf(key) to value
                is List<*> -> value.forEachIndexed { index, item ->
                    when (item) {
                        is String -> if (item.isNotBlank()) {
                            // The list index is stored as text, e.g. ["headers", "0",
                            // "Authorization"], which blankValueAtPath parses back.
                            out += listOf(key, index.toString()) to item
                        }
                        is Map<*, *> -> item.entries
                            .sortedWith(FieldsComparator())
                            .forEach { (mapKey, mapValue) ->
                                if (mapValue is String && mapValue.isNotBlank()) {
                                    out += listOf(key, index.toString(), mapKey.toString()) to
                                        mapValue
                                }
                            }
                        else -> Unit
                    }
                }
                else -> Unit
            }
        }
        return out
    }

    private fun blankValueAtPath(
        params: Map<String, Any?>,
        path: List<String>,
    ): Map<String, Any?> {
        val head = path.firstOrNull() ?: return params
        val value = params[head] ?: return params
        return when {
            // Replaced with "" rather than removed, so the key stays present.
            path.size == 1 && value is String -> params + (head to "")
            path.size >= 2 && value is List<*> -> {
                val index = path[1].toIntOrNull() ?: return params
                if (index !in value.indices) return params
                val updated = value.mapIndexed { i, item ->
                    if (i != index) {
                        item
                    } else when {
                        path.size == 2 && item is String -> ""
                        // Keys are compared by toString, matching how flattenValues built the
                        // path.
                        path.size == 3 && item is Map<*, *> -> item.entries.associate { (k, v) ->
                            k to if (k.toString() == path[2]) "" else v
                        }
                        else -> item
                    }
                }
                params + (head to updated)
            }
            else -> params
        }
    }

    // Sort by key for a deterministic flatten.
    private class FieldsComparator : Comparator<Map.Entry<Any?, Any?>> {
        override fun compare(a: Map.Entry<Any?, Any?>, b: Map.Entry<Any?, Any?>): Int =
            a.key.toString().compareTo(b.key.toString())
    }
}
