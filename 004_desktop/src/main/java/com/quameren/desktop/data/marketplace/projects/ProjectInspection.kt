package com.quameren.desktop.data.marketplace.projects

import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManifest
import java.io.File

/** What the import dialog learns from a chosen file: a readable package, or why it is not one. */
sealed interface ProjectInspection {
    /** The file was read but refused as a project package; [error] says why. */
    data class LoadedProject(val error: String) : ProjectInspection

    data class InspectionSuccess(val details: InspectionDetails) : ProjectInspection
}

/** A project package as inspected, in the terms the import dialog shows. */
data class InspectionDetails(val inspected: InspectedProjectPackage) {
    val file: File get() = inspected.file
    val path: String get() = inspected.file.absolutePath
    val name: String get() = inspected.displayName
    /** The import opens the package only while it is still this file. */
    val expectedPackageSha256: String get() = inspected.packageSha256
    val manifest: ProjectPackageManifest get() = inspected.manifest
    /** What the package holds: its contents and the input folders it lists. */
    val summary: ProjectPackageManifest get() = inspected.manifest
    /** The bundled worker packages by plugin id. */
    val plugins: Map<String, WorkerPluginPackageManifest> get() = inspected.bundledWorkerManifests
}

/** The import dialog's name for the project package reader. */
typealias MarketplaceProjectRepository = ProjectPackageReader
