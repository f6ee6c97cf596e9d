package com.quameren.desktop.data.marketplace.projects

import kotlinx.serialization.Serializable

/**
 * Catalog listing of one project template at a given version.
 */
@Serializable
data class CatalogProjectListing(
    val projectTemplateId: String = "",
    val versionNumber: Int = 0,

    /** The project's README text for this version, or null if there is none. */
    val readme: String? = null,

    /** The package contents of the listed version. */
    val contents: ProjectPackageContents = ProjectPackageContents(),

    /** Credentials the project requires. */
    val requiredCredentials: List<ProjectPackageCredential> = emptyList(),

    /** Values that were blanked in the package contents. */
    val blankedValues: List<ProjectPackageBlankedValue> = emptyList(),

    /** Notes attached to the listing. */
    val notes: List<String> = emptyList()
)
