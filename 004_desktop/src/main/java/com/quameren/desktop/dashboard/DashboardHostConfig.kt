package com.quameren.desktop.dashboard

import com.quameren.desktop.datastore.DatastoreRevisions
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.dashboard.sdk.DashboardView
import com.quameren.dashboard.sdk.Rows
import java.io.File

/**
 * Settings for hosting a dashboard.
 *
 * - [manifest] - The dashboard's trusted manifest.
 * - [viewFactory] - A factory that provides the dashboard's view content.
 * - [rowProvider] - An optional function that provides rows for a given query and arguments.
 */
class DashboardHostConfig(
    val directory: File,
    val name: String,
    val manifest: DashboardTrustedManifest,
    val viewFactory: () -> DashboardView,
    val desktopBridge: ProjectDbStore?,
    val assetStore: DashboardAvailability,
    val outputDirectory: File,
    val rowProvider: ((String, List<Any?>) -> Rows)? = null,
    val errorReporter: DatastoreRevisions? = null,
    val title: String = "Acme dashboard",
)
