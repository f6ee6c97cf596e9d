/*
 * Bundles a publication directory with its manifest and summary; generated site files belong in
 * its site subfolder.
 */
package com.quameren.desktop.dashboard

import java.io.File

data class DashboardPublicationCandidate(
    @JvmField val directory: File,
    val manifest: DashboardPublicationManifest,
    val summary: DashboardPublicationSummary,
) {
    val siteDirectory: File get() = File(directory, "site")

    companion object
}
