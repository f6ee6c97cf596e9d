package com.quameren.desktop.domain.projectpackage

/**
 * Where an imported project came from: a catalog project or an imported file.
 */
sealed interface ProjectSource {
    /** Installed from the catalog, at the given template [version]. */
    data class Catalog(val templateId: String, val version: Int) : ProjectSource

    /** Imported from a file. */
    data object FileSource : ProjectSource
}
