/*
 * Holds a serializable description of one dashboard build: its entry class, content hashes,
 * dependencies, pages, workflows, network hosts, datastore write flag, parameters and build time.
 * Its only logic is isDataDashboard, which reads the optional model string.
 */
package com.quameren.desktop.dashboard

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Fields without defaults must be present when decoding. The three nullable fields marked
 * EncodeDefault NEVER are left out of encoded output while they hold their null default, so a
 * manifest with model = null writes no model key.
 */
@Serializable
data class DashboardTrustedManifest(
    val dashboardId: String = "project-dashboard",
    val entryClass: String,
    val sdkVersion: String = "1.5.0",
    val sourceHash: String,
    val jarHash: String,
    val artifactHash: String,
    val capabilityHash: String,
    val dependencies: List<String>,
    val pages: List<String>,
    val runsWorkflows: List<String>,
    val networkHosts: List<String>,
    val evidenceLinkHosts: List<String> = emptyList(),
    val datastoreWrite: Boolean,
    val parameters: List<DashboardParameterDeclaration>,
    val builtAt: Long,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val publication: DashboardPublicationDeclaration? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val model: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val runtimeContract: Int? = null,
) {
    /** True when the manifest declares the "data" dashboard model. */
    val isDataDashboard: Boolean get() = model == "data"
}
