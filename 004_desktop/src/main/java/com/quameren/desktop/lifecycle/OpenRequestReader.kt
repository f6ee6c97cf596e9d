package com.quameren.desktop.lifecycle

import com.quameren.desktop.domain.projectpackage.CatalogProjectRepository
import com.quameren.desktop.domain.projectpackage.ListingsState
import com.quameren.desktop.domain.projectpackage.PackageAvailability
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File

/**
 * Reads [OpenRequestQueue] while the window is up: each request, oldest first, is handed to
 * [openPackage] as a package file, a template link as its catalog template's downloaded package.
 * The next request is taken off the queue only once [openPackage] has returned.
 */
class OpenRequestReader(private val catalog: CatalogProjectRepository) {
    private val logger = KotlinLogging.logger {}

    /** Takes every queued request and each one queued later; returns only when cancelled. */
    suspend fun run(openPackage: suspend (File) -> Unit) {
        OpenRequestQueue.requests.collect {
            while (true) {
                when (val request = OpenRequestQueue.poll() ?: break) {
                    is OpenRequest.PackageFile -> openPackage(request.file)
                    is OpenRequest.Template -> templatePackage(request.templateId)?.let { openPackage(it) }
                        ?: logger.warn { "Template '${request.templateId}' is not in the catalog or could not be downloaded" }
                }
            }
        }
    }

    /** The package of the catalog template [templateId], or null when it can't be added here. */
    private suspend fun templatePackage(templateId: String): File? {
        val listings = (catalog.listProjects() as? ListingsState.Loaded)?.listings ?: return null
        val listing = listings.firstOrNull { it.entry.projectTemplateId.equals(templateId, ignoreCase = true) }
            ?.takeIf { it.state == PackageAvailability.ADD } ?: return null
        return catalog.downloadPackage(listing.entry)
    }
}
