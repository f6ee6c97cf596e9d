/*
 * Prepares a static publication snapshot of the active authored dashboard, serves that snapshot's
 * files and pages for preview, and records analytics for each publication step. buildStatus reads
 * the active manifest and the latest stored candidate to say whether publishing is blocked.
 * prepare checks the manifest, runs the uploader when operational data is included, loads the
 * runtime and hands a host configuration to the publisher, then prunes older candidates. prepare
 * and tryRefresh share a mutex held per dashboard. findPublicationFile and renderPage answer only
 * when the caller's nonce matches the latest candidate's nonce.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DashboardView
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.datastore.ProjectDbStore
import io.ktor.http.ContentType
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.awt.HeadlessException
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

internal class DashboardPublisher2(
    private val dashboardDir: File,
    private val dashboardId: String,
    private val manifestStore: DashboardStore,
    private val dashboardLoader: DashboardLoader,
    private val hostSession: ProjectDbStore?,
    private val stateStore: PublicationCandidateStore,
    val ui: PublicationRecord,
    private val uploader: suspend () -> Unit,
    private val publisher: DashboardPublisher,
    private val analytics: AnalyticsTracker
) {
    companion object {
        /**
         * Entries are keyed by canonical path, a unit-separator character and the id; nothing in
         * this class removes them, so the map grows with each distinct dashboard seen.
         */
        private val locks = ConcurrentHashMap<String, Mutex>()

        /**
         * Maps a failure to a coarse analytics label. Branches are tried in order, so for a
         * DashboardFailure the script checks win over the error code: script
         * "PROVIDER_UNAVAILABLE" with errorCode 500 yields "hosting_unreachable", not
         * "server_error".
         */
        fun failureKind(error: Throwable): String = when (error) {
            is DashboardFailure -> when {
                error.script == "PROVIDER_UNAVAILABLE" -> "hosting_unreachable"
                error.script == "INVALID_RESPONSE" -> "invalid_response"
                error.errorCode == 401 || error.errorCode == 403 -> "not_authorized"
                // The range is inclusive, so 503 gives "server_error", while 404 or 409 fall
                // through to "server_rejected".
                error.errorCode in 500..599 -> "server_error"
                else -> "server_rejected"
            }
            is DashboardRuntimeException -> "snapshot_invalid"
            is PublicationRejectedException -> "publish_refused"
            is HeadlessException, is UnsupportedOperationException -> "browser_unavailable"
            is IOException -> "io_error"
            is IllegalArgumentException, is IllegalStateException -> "invalid_request"
            else -> "other"
        }
    }

    // One lock per dashboard directory and id, shared by all instances.
    private val lock: Mutex = locks.computeIfAbsent("${dashboardDir.canonicalPath}\u001f$dashboardId") { Mutex() }

    /**
     * The latest candidate is reported even when a blocking reason is set, so a stale snapshot can
     * still show while publication is blocked.
     */
    fun buildStatus(): DashboardPublicationStatus {
        val artifact = manifestStore.activeManifest()
        val declaration = artifact?.publication
        val blockingReason = when {
            artifact == null -> "No authored dashboard is active on this computer. Build and activate one first."
            // For data dashboards the hint leaves out the entry page and asks only for the link
            // hosts.
            declaration == null -> "This dashboard does not declare publication. Ask your AI to add a publication block (the link hosts it may open${if (artifact.isDataDashboard) "" else " and the entry page"}), then rebuild and activate it."
            else -> null
        }
        return DashboardPublicationStatus(
            declared = declaration != null,
            activeArtifactHash = artifact?.artifactHash,
            publication = declaration,
            candidate = getSnapshot(),
            blockingReason = blockingReason
        )
    }

    fun getSnapshot() = stateStore.findLatestCandidate()

    /**
     * Never waits: returns false at once if prepare holds the lock. Otherwise it returns
     * clearAll's result. The && short-circuit means unlock runs only after tryLock succeeded,
     * because unlocking a kotlinx Mutex that is not locked throws IllegalStateException.
     */
    fun tryRefresh() =
        lock.tryLock() && try {
            stateStore.clearAll()
        } finally {
            lock.unlock()
        }

    suspend fun prepare(
        expectedArtifactHash: String? = null
    ): DashboardPublicationCandidate =
        lock.withLock {
            val artifact = manifestStore.activeManifest() ?: throw DashboardRuntimeException(
                "No authored dashboard is active on this computer. Build and activate one first."
            )
            // A null expected hash skips this check. A non-null one lets the caller reject a
            // different artifact from the one they reviewed.
            if (expectedArtifactHash != null && expectedArtifactHash != artifact.artifactHash) {
                throw DashboardRuntimeException(
                    "The active dashboard changed. Inspect its declaration and prepare the reviewed artifact again."
                )
            }
            val publication = artifact.publication ?: throw DashboardRuntimeException(
                "This dashboard does not declare static publication. Add a publication block to its declaration, rebuild, and activate it."
            )
            analytics.track(
                AnalyticsEvent.DASHBOARD_PUBLICATION_PREPARE_STARTED,
                mapOf(
                    "dashboard_id" to dashboardId,
                    "operational_data" to publication.includeOperationalData
                )
            )
            val candidate = try {
                if (publication.includeOperationalData) {
                    // The uploader runs before the runtime is loaded, and only when the
                    // declaration asks for operational data.
                    uploader()
                }
                val loaded = dashboardLoader.loadActive() ?: throw DashboardRuntimeException(
                    "The active dashboard could not be loaded. Rebuild and activate it, then try again."
                )
                // The manifest is read before the uploader and loader run, so this recheck catches
                // an activation that happened in between.
                if (loaded.manifest.artifactHash != artifact.artifactHash) {
                    throw DashboardRuntimeException("The active dashboard changed during preparation. Inspect and retry.")
                }
                val operationalDataFiles = manifestStore.availabilityOf(artifact)
                val candidateDirectory = stateStore.ensureDirectory()
                // Any failure while looking up the catalog title is discarded, and the fixed
                // default title is used instead.
                val displayName = runCatching {
                    DashboardCatalogStore(dashboardDir).findDashboard(dashboardId)?.title
                }.getOrNull() ?: "Ipek dashboard"
                val configuration = DashboardHostConfig(
                    directory = dashboardDir,
                    name = dashboardId,
                    manifest = artifact,
                    viewFactory = { toView(loaded) },
                    desktopBridge = hostSession,
                    assetStore = operationalDataFiles,
                    outputDirectory = candidateDirectory,
                    title = displayName
                )
                publisher.publish(configuration)
            } catch (error: Throwable) {
                // JVM errors such as OutOfMemoryError and linkage errors are rethrown without
                // tracking. Other failures are tracked by simple class name, which is an empty
                // string for anonymous classes.
                if (error !is VirtualMachineError && error !is LinkageError) {
                    analytics.track(
                        AnalyticsEvent.DASHBOARD_PUBLICATION_PREPARE_FAILED,
                        mapOf("dashboard_id" to dashboardId, "rule" to (error::class.simpleName ?: ""))
                    )
                }
                throw error
            }
            // A pruning failure is ignored, so a candidate that was built is still returned. Only
            // the newest stored candidate is kept.
            runCatching { stateStore.pruneKeepingNewest(1) }
            // Sizes are whole MiB by integer division. For example, 5,500,000 bytes gives 5,
            // labelled "5-16", and 37 routes gives "11-100". Anything under 1 MiB gives 0,
            // labelled "<=1".
            analytics.track(
                AnalyticsEvent.DASHBOARD_PUBLICATION_PREPARE_COMPLETED,
                mapOf(
                    "dashboard_id" to dashboardId,
                    "route_bucket" to bucketLabel(
                        candidate.manifest.routeCount.toLong(),
                        listOf(1, 10, 100, 1_000)
                    ),
                    "size_bucket" to bucketLabel(
                        candidate.summary.totalBytes / 1_048_576L,
                        listOf(1, 4, 16, 64)
                    ),
                    "stale" to candidate.summary.stale,
                    "warnings" to candidate.summary.warnings.size
                )
            )
            candidate
        }

    fun trackPreview() {
        analytics.track(
            AnalyticsEvent.DASHBOARD_PUBLICATION_PREVIEWED,
            mapOf("dashboard_id" to dashboardId)
        )
    }

    fun notifyDialogOpened() {
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID.key to "open_dashboard_publish",
                AnalyticsKey.SCREEN.key to "dashboard",
                "dashboard_id" to dashboardId
            )
        )
    }

    fun trackDialogOpened(status: DashboardPublicationStatus) {
        analytics.track(
            AnalyticsEvent.DIALOG_OPENED,
            mapOf(
                AnalyticsKey.DIALOG_ID.key to "dashboard_publish",
                AnalyticsKey.SCREEN.key to "dashboard",
                "dashboard_id" to dashboardId,
                AnalyticsKey.BLOCKED.key to (status.blockingReason != null),
                "has_snapshot" to (status.candidate != null)
            )
        )
    }

    fun signIn() {
        analytics.track(
            AnalyticsEvent.DASHBOARD_PUBLICATION_SIGN_IN_STARTED,
            mapOf("dashboard_id" to dashboardId)
        )
    }

    /**
     * Only records the start event; the upload itself is not performed here.
     */
    fun publish() {
        analytics.track(
            AnalyticsEvent.DASHBOARD_PUBLICATION_PUBLISH_STARTED,
            mapOf("dashboard_id" to dashboardId)
        )
    }

    fun recordSuccess() {
        analytics.track(
            AnalyticsEvent.DASHBOARD_PUBLICATION_PUBLISH_COMPLETED,
            mapOf("dashboard_id" to dashboardId)
        )
    }

    /**
     * The stage string is passed through unchanged. The failure is reduced to a label by
     * failureKind, so exception messages are not sent.
     */
    fun recordFailure(stage: String, failure: Throwable) {
        analytics.track(
            AnalyticsEvent.DASHBOARD_PUBLICATION_PUBLISH_FAILED,
            mapOf(
                "dashboard_id" to dashboardId,
                AnalyticsKey.FAILED_STAGE.key to stage,
                AnalyticsKey.FAILURE_KIND.key to failureKind(failure)
            )
        )
    }

    /**
     * Returns null unless the nonce matches the latest candidate and the path equals a manifest
     * entry exactly. Only files listed in the manifest can be served, even if other files sit in
     * the site directory.
     */
    fun findPublicationFile(nonce: String, filePath: String): DashboardAsset? {
        val candidate = getSnapshot() ?: return null
        if (candidate.summary.nonce != nonce) return null
        val entry = candidate.manifest.files.firstOrNull { it.path == filePath } ?: return null
        val file = File(candidate.siteDirectory, entry.path).takeIf(File::isFile) ?: return null
        // The type comes from the text after the last dot, so "app.min.js" gives JavaScript. A
        // name without a dot yields "" and falls back to plain text.
        val type = when (filePath.substringAfterLast('.', "")) {
            "html" -> ContentType.Text.Html
            "css" -> ContentType.Text.CSS
            "js" -> ContentType.Text.JavaScript
            "json" -> ContentType.Application.Json
            "txt" -> ContentType.Text.Plain
            "ttf" -> ContentType("font", "ttf")
            else -> ContentType.Text.Plain
        }
        // The whole file is read into memory before it is verified.
        val bytes = file.readBytes()
        // A file whose length or SHA-256 digest differs from its manifest entry is withheld and
        // returns null.
        if (bytes.size.toLong() != entry.bytes || DashboardStore.digestOf(bytes) != entry.sha256) return null
        return DashboardAsset(
            bytes = bytes,
            contentType = type,
            contentSecurityPolicy = candidate.manifest.contentSecurityPolicy
        )
    }

    // Renders a page of the prepared snapshot for preview; null when the nonce,
    // schema version, page or app files do not match the current snapshot.
    fun renderPage(
        expectedNonce: String,
        pageId: String,
        scriptNonce: String,
        params: Map<String, List<String>>
    ): String? {
        val candidate = getSnapshot() ?: return null
        if (candidate.summary.nonce != expectedNonce ||
            candidate.manifest.schemaVersion != 4
        ) return null
        val pages = candidate.manifest.pages
        if (!pages.contains(pageId)) return null
        val appFiles = candidate.manifest.appFiles ?: return null
        // Every shell URL is relative to a directory named by the nonce one level up. For example,
        // nonce "abc" gives catalog "../abc/data/index.json".
        val firstFile = "../$expectedNonce/"
        // The preview shell gets no action, open, settings or report URLs and canAct is false.
        // scriptNonce is separate from the snapshot nonce used in the URLs.
        return DashboardPage.renderPage(
            DashboardShellConfig(
                mode = "site",
                title = candidate.manifest.title ?: "Ipek dashboard",
                pages = pages,
                page = pageId,
                params = params,
                urls = DashboardShellUrls(
                    page = "$firstFile{page}",
                    entry = null,
                    catalog = "${firstFile}data/index.json",
                    dataset = "${firstFile}data/{id}.json",
                    baseCss = "$firstFile${appFiles.base}",
                    authoredCss = appFiles.authored?.let { "$firstFile$it" },
                    runtime = "$firstFile${appFiles.runtime}",
                    view = appFiles.view?.let { "$firstFile$it" },
                    action = null, actionToken = null, open = null, settings = null, report = null
                ),
                nonce = scriptNonce,
                canAct = false,
                externalLinkHosts = candidate.manifest.externalLinkHosts,
                release = candidate.manifest.publicationId
            )
        )
    }

    /**
     * Picks the first bound not below the value and labels the range from the previous bound plus
     * one. With bounds 1, 10, 100, 1000: 0 or 1 gives "<=1", 50 gives "11-100", and 5000 gives
     * ">1000".
     */
    private fun bucketLabel(value: Long, buckets: List<Int>): String {
        val bucket = buckets.firstOrNull { value <= it }
        return if (bucket != null) {
            val index = buckets.indexOf(bucket)
            val floor = if (index == 0) 0 else buckets[index - 1]
            if (floor == 0) "<=$bucket" else "${floor + 1}-$bucket"
        } else {
            ">${buckets.last()}"
        }
    }

    private fun toView(loaded: DashboardLoadedRuntime): DashboardView = loaded.createView()

}
