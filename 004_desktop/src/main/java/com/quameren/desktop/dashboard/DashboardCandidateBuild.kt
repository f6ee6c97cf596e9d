/*
 * Holds a built dashboard jar with its manifest, named render outputs and build log.
 */
package com.quameren.desktop.dashboard

import java.io.File

data class DashboardCandidateBuild(
    val jar: File,
    val manifest: DashboardTrustedManifest,
    val outputs: Map<String, DashboardRenderOutput>,
    val buildLog: String,
    val data: DashboardBundle? = null,
    val scriptBytes: Int = 0,
)
