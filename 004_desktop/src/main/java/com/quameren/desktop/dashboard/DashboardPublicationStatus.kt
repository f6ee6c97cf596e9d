/*
 * Record of a dashboard's publication state: whether one is declared, the active artifact hash,
 * declaration, candidate and any blocking reason.
 */
package com.quameren.desktop.dashboard

data class DashboardPublicationStatus(
    val declared: Boolean,
    val activeArtifactHash: String?,
    val publication: DashboardPublicationDeclaration?,
    val candidate: DashboardPublicationCandidate?,
    val blockingReason: String?,
)
