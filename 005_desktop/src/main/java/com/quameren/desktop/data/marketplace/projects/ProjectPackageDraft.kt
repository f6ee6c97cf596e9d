package com.quameren.desktop.data.marketplace.projects

import java.io.File

/**
 * The contents of a project package to be written: its manifest, texts,
 * workflows, workers, dashboards, files and an optional data snapshot.
 */
data class ProjectPackageDraft(
    val manifest: ProjectPackageManifest,
    val readme: String?,
    val document: String?,
    val workflows: List<DraftWorkflow>,
    val workers: List<DraftWorker>,
    val dashboards: List<DraftDashboard>,
    val files: List<DraftFile>,
    val dataSnapshot: File?,
)
