/*
 * Translates legacy worker ids to canonical run.ipek ids through one fixed alias table, and back.
 * Versioned and runtime ids are split with WorkerVersionKey first, so only the base id is aliased,
 * and ids not in the table pass through unchanged.
 */
package com.quameren.desktop.workerplugins.identity

import com.quameren.desktop.workerplugins.models.WorkerVersionKey

/**
 * Maps legacy bundled worker ids to canonical `run.ipek.*` ids.
 */
object WorkerIdResolver {
    /**
     * Keys match exactly and case-sensitively, and the three public views below are all derived
     * from this map.
     */
    private val ALIASES: Map<String, String> = mapOf(
        "com.quameren.builtin.pdf-divider" to "run.ipek.pdf-divider",
        "com.quameren.builtin.llm-image-to-text" to "run.ipek.llm-image-to-text",
        "com.quameren.builtin.llm-text-to-text" to "run.ipek.llm-text-to-text",
        "com.quameren.builtin.csv-creator" to "run.ipek.csv-creator",
        "com.quameren.gemini-batch-api" to "run.ipek.gemini-batch-api",
        "com.quameren.zendesk-ticket-extractor" to "run.ipek.zendesk-ticket-extractor",
        "com.example.linear-ticket-creator" to "run.ipek.linear-ticket-creator",
    )

    /** Legacy id → canonical id. */
    val legacyToCanonicalIds: Map<String, String> = ALIASES

    /** Canonical ids for bundled vendor workers (`run.ipek.*`). */
    val canonicalVendorIds: Set<String> = ALIASES.values.toSet()

    /** Legacy `com.quameren.*` / `com.example.*` ids. */
    val legacyVendorIds: Set<String> = ALIASES.keys

    private const val VENDOR_ID_PREFIX = "run.ipek."

    fun isLegacyId(pluginId: String): Boolean = ALIASES.containsKey(pluginId)

    fun canonicalPluginId(pluginId: String): String = ALIASES[pluginId] ?: pluginId

    /** Base plugin id with runtime/patch suffix stripped before legacy aliasing. */
    fun canonicalBasePluginId(pluginId: String): String =
        canonicalPluginId(WorkerVersionKey.basePluginId(pluginId))

    /**
     * Legacy input is canonicalized first, so either id of a pair gives the same legacy list.
     */
    fun legacyPluginIdsFor(canonicalId: String): List<String> {
        val canonical = canonicalPluginId(canonicalId)
        return ALIASES.filterValues { it == canonical }.keys.toList()
    }

    /**
     * Unparseable input is aliased as a plain id; a non-legacy base returns the input untouched,
     * otherwise the same version number is reattached to the canonical base.
     */
    fun canonicalRuntimeId(runtimeId: String): String {
        val parsed = WorkerVersionKey.parseRuntimeId(runtimeId) ?: return canonicalPluginId(runtimeId)
        val canonicalBase = canonicalPluginId(parsed.pluginId)
        if (canonicalBase == parsed.pluginId) return runtimeId
        return WorkerVersionKey.runtimeId(canonicalBase, parsed.versionNumber)
    }

    /**
     * True for any run.ipek. id, not just the bundled ones; this prefix check is case-sensitive,
     * unlike the one in CatalogWorkerPolicy.
     */
    fun isVendorWorker(pluginId: String): Boolean {
        val canonical = canonicalPluginId(WorkerVersionKey.basePluginId(pluginId))
        return canonical in canonicalVendorIds || canonical.startsWith(VENDOR_ID_PREFIX)
    }
}
