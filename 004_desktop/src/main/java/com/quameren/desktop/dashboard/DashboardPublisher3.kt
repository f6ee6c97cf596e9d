/*
 * Publishes a dashboard snapshot to a hosted destination in stages: it creates a release, uploads
 * every file the host has not yet marked as uploaded, validates the release, re-checks the
 * destination and returns a review of the release. Uploads run concurrently, at most six at a
 * time. They share file and byte counters and a set of started paths, all guarded by one mutex, so
 * each progress report reads a consistent state. Each stage announces itself through onStateChange
 * before its network call.
 */
package com.quameren.desktop.dashboard

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

internal class DashboardPublisher {
    suspend fun publishSnapshot(
        workspaceAccess: WorkspaceAccess,
        destination: HostedDashboardDestination,
        publication: DashboardPublicationCandidate,
        onStateChange: (ReleaseState) -> Unit,
    ): HostedDashboardReleaseReview = freshToken { token ->
        if ("upload" !in destination.operations) {
            throw IllegalArgumentException("This account cannot upload to the selected destination.")
        }
        onStateChange(ReleaseState.CreatingRelease)
        val created = httpClient.createRelease(
            token,
            destination.destinationId,
            publication,
            requestId("create", destination.destinationId, publication.manifest.publicationId),
        )
        // Every manifest file needs an upload entry with the same path in the created release. A
        // missing entry aborts before any upload starts.
        val uploadByPath = created.files.associateBy { it.path }
        val uploadJobs = publication.manifest.files.map { file ->
            file to (uploadByPath[file.path] ?: throw DashboardException("Ipek hosting omitted a declared release file."))
        }
        val totalBytes = publication.manifest.files.sumOf { it.bytes }
        val pending = uploadJobs.filterNot { it.second.uploaded }
        // Files the host already reports as uploaded count as done from the start. For example,
        // with 5 files totalling 100 bytes and 2 already uploaded holding 30 bytes, progress
        // starts at 2 files and 30 bytes.
        var completedFiles = publication.manifest.files.size - pending.size
        var completedBytes = totalBytes - pending.sumOf { it.first.bytes }
        // Keeps insertion order, so lastOrNull in a report names the most recently started file.
        val label = LinkedHashSet<String>()
        val mutex = Mutex()
        val semaphore = Semaphore(6)

        // Applies a progress update under the lock and reports the resulting upload state.
        suspend fun reportProgress(update: () -> Unit = {}) {
            mutex.withLock {
                update()
                onStateChange(
                    ReleaseState.Uploading(
                        completedFiles,
                        publication.manifest.files.size,
                        completedBytes,
                        totalBytes,
                        label.lastOrNull(),
                    ),
                )
            }
        }

        coroutineScope {
            pending.map { (file, upload) ->
                async(dispatchers.io) {
                    semaphore.withPermit {
                        // Records the file as started before its transfer begins, so it shows as
                        // the label while it uploads.
                        reportProgress { label += file.path }
                        httpClient.uploadFile(
                            token,
                            created.release.id,
                            upload,
                            file,
                            publication.contents.getValue(file.path),
                            requestId("upload", created.release.id, file.path),
                        ) { bytesThisAttempt ->
                            reportProgress { completedBytes += bytesThisAttempt }
                        }
                        // The file count advances only after uploadFile returns. The byte count
                        // grows by each amount the callback reports during the transfer.
                        reportProgress { completedFiles += 1 }
                    }
                }
            }.awaitAll()
        }
        // With nothing pending, no Uploading state has been reported yet. This one report shows
        // the already complete counts before validation starts.
        if (pending.isEmpty()) {
            reportProgress()
        }
        onStateChange(ReleaseState.Validating)
        val validation = httpClient.validateRelease(token, created.release.id)
        if (validation.state == "LIVE") {
            throw DashboardException("This exact snapshot is already live at the selected destination.")
        }
        if (validation.state != "READY") {
            // Joins up to three diagnostics after a leading ": ", for example ": a; b; c". The
            // prefix stays even when there are no diagnostics.
            val first = validation.diagnostics.take(3).joinToString("; ", ": ")
            throw DashboardException("Ipek hosting rejected the snapshot$first")
        }
        onStateChange(ReleaseState.ConfirmingDestination)
        val current = httpClient.listDestinations(token).singleOrNull {
            it.destinationId == destination.destinationId
        } ?: throw DashboardException("The selected Ipek hosting destination is no longer available.")
        // The generation and policy version are compared with the values read before the upload,
        // so an audience change during the upload stops the publish.
        if (current.generation != destination.generation || current.policyVersion != destination.policyVersion) {
            throw IllegalArgumentException("The destination audience changed while the snapshot was uploaded. Review it again before publishing.")
        }
        val release = httpClient.fetchRelease(token, created.release.id)
        HostedDashboardReleaseReview(current, release)
    }

}
