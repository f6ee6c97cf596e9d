package com.quameren.desktop.workerplugins.identity

/**
 * Shared rules for **first-party catalog** workers (`run.ipek.*`).
 *
 * Catalog workers can't be changed in place; users duplicate them to get their own editable id.
 */
object CatalogWorkerPolicy {
    const val RESERVED_PREFIX: String = "run.ipek."

    /**
     * Strips any version suffix and maps legacy aliases before matching, so legacy and versioned
     * ids also count as catalog workers; case is ignored.
     */
    fun isCatalogWorker(pluginId: String): Boolean =
        WorkerIdResolver.canonicalBasePluginId(pluginId.trim()).startsWith(RESERVED_PREFIX, ignoreCase = true)

    fun exampleOwnId(pluginId: String): String {
        val canonical = WorkerIdResolver.canonicalBasePluginId(pluginId.trim())
        // "run.ipek.pdf-divider" gives "com.yourname.pdf-divider"; an id ending in '.' gives a
        // blank suffix, so "my-worker" is used.
        val suffix = canonical.substringAfterLast('.').ifBlank { "my-worker" }
        return "com.yourname.$suffix"
    }

    fun readOnlyMessage(pluginId: String): String =
        buildString {
            append("'")
            append(pluginId)
            append("' is an Ipek Marketplace worker and can't be changed in place. ")
            append("Duplicate it to make your own editable copy ")
            append("(Library → Duplicate worker…, or the duplicate_worker tool), then build that.")
        }
}
