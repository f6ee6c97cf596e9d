/*
 * Serializable plugin entry holding an id, a version, optional hashes and a package file, plus a
 * source string that defaults to catalog.
 */
package com.quameren.desktop.data.marketplace.projects

import com.quameren.desktop.data.marketplace.CatalogFileRef
import kotlinx.serialization.Serializable

@Serializable
data class ProjectPackageWorkerRecord(
    val pluginId: String,
    val version: Int,
    val schemaHash: String? = null,
    val displayName: String = "",
    val contentHash: String? = null,
    val source: String = SOURCE_CATALOG,
    val packageFile: CatalogFileRef? = null,
) {
    /**
     * Any source other than exactly the bundled constant, including unknown strings, counts as not
     * bundled.
     */
    val isBundled: Boolean get() = source == SOURCE_BUNDLED

    companion object {
        const val SOURCE_CATALOG = "catalog"
        const val SOURCE_BUNDLED = "bundled"
    }
}
