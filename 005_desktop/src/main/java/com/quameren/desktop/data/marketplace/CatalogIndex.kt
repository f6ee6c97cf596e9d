package com.quameren.desktop.data.marketplace

import kotlinx.serialization.Serializable

/**
 * Shape of the official catalog index: its format version, publish time,
 * channel, and the lightweight summaries of the listed workers, workflows
 * and projects.
 */
@Serializable
data class CatalogIndex(
    val catalogFormatVersion: Int = CURRENT_CATALOG_FORMAT_VERSION,
    val publishedAt: String = "",
    val channel: String = CHANNEL_STABLE,
    val workers: List<CatalogWorkerEntry> = emptyList(),
    val workflows: List<CatalogWorkflowEntry> = emptyList(),
    val projects: List<CatalogProjectEntry> = emptyList(),
) {
    companion object {
        /**
         * An index that omits catalogFormatVersion deserializes as this version, so raising it
         * changes how older files are read.
         */
        const val CURRENT_CATALOG_FORMAT_VERSION: Int = 1
        /**
         * Default channel when the index omits one.
         */
        const val CHANNEL_STABLE: String = "stable"
        const val CHANNEL_BETA: String = "beta"
    }
}
