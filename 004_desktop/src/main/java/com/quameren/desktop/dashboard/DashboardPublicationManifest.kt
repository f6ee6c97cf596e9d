/*
 * Describes one dashboard publication as a serializable manifest: its identifiers, content hashes,
 * project revisions, timestamps, route and file listings and allowed external link hosts. The
 * Content-Security-Policy is derived from the manifest rather than stored, and depends on whether
 * an interactive script hash is present.
 */
package com.quameren.desktop.dashboard

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * Properties marked EncodeDefault NEVER are left out of the encoded form while they hold their
 * null or empty defaults. Other defaulted properties, such as schemaVersion, follow the format's
 * encodeDefaults setting.
 */
@Serializable
data class DashboardPublicationManifest(
    val schemaVersion: Int = SCHEMA_VERSION,
    val publicationId: String,
    val marker: String,
    val dashboardId: String,
    val dashboardArtifactHash: String,
    val dashboardSourceHash: String,
    val dashboardSdkVersion: String,
    val projectDataRevision: Long?,
    val projectSchemaRevision: Long?,
    val preparedAt: Long,
    val dataAsOf: Long?,
    val freshness: String,
    val entryPath: String,
    val routeCount: Int,
    val files: List<DashboardPublicationFile>,
    val externalLinkHosts: List<String>,
    val interactiveScriptHash: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val model: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val runtimeContract: Int? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val pages: List<String> = emptyList(),
    @EncodeDefault(EncodeDefault.Mode.NEVER) val appFiles: DashboardPublicationAppFiles? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val title: String? = null,
) {
    /**
     * The getter has no backing field, so it is recomputed on each read and never serialized. With
     * a script hash, the digest-based policy is built by PublicationHtmlBuilder. Without one, the
     * fixed policy allows only same-origin scripts, styles, fonts and images, and blocks
     * connections, objects and frames.
     */
    val contentSecurityPolicy: String
        get() = interactiveScriptHash?.let { PublicationHtmlBuilder.publicationCspForDigest(it) }
            ?: "default-src 'none'; script-src 'self'; style-src 'self'; font-src 'self'; img-src 'self'; connect-src 'none'; form-action 'self'; object-src 'none'; frame-src 'none'; base-uri 'none'"

    companion object {
        /**
         * This is the value schemaVersion takes when the constructor is not given one.
         */
        const val SCHEMA_VERSION = 2
        const val DATA_SCHEMA_VERSION = 3
        const val DATA_DASHBOARD_SCHEMA_VERSION = 4
    }
}
