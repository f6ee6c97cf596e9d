/*
 * Uploads all prepared snapshot files into a created release concurrently, starting one async job
 * per pair in the caller's scope while the semaphore caps how many run at once. Each job checks
 * its file, uploads it and reports progress through uploadPending, which receives the shared
 * mutex, counters and in-progress name set owned by the caller.
 */
package com.quameren.desktop.dashboard

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

internal class UploadAllCoroutine(
    private val pairs: List<Pair<DashboardPublicationFile, HostedDashboardReleaseFile>>,
    private val semaphore: Semaphore,
    private val publisher: DashboardPublisher,
    private val candidate: DashboardPublicationCandidate,
    private val snapshotPath: String,
    private val response: HostedDashboardHttpClient.CreateReleaseResponse,
    private val progressNames: LinkedHashSet<String>,
    private val mutex: Mutex,
    private val progressCallback: (ReleaseState) -> Unit,
    private val uploadedCount: Ref.IntRef,
    private val files: List<DashboardPublicationFile>,
    private val uploadedBytes: Ref.LongRef,
    private val totalBytes: Long,
) : suspend (CoroutineScope) -> List<Unit> {
    override suspend fun invoke(scope: CoroutineScope): List<Unit> {
        // Each pair links a prepared local file to the release file entry whose id receives its
        // bytes, and an empty list starts no jobs.
        val jobs = pairs.map { (snapshot, file) ->
            scope.async {
                // Acquiring before try means the finally block releases only a permit actually
                // held.
                semaphore.acquire()
                try {
                    // In the first report, the path joins the in-progress names before reading
                    // starts.
                    uploadPending(
                        mutex = mutex,
                        progressCallback = progressCallback,
                        uploadedCount = uploadedCount,
                        files = files,
                        uploadedBytes = uploadedBytes,
                        totalBytes = totalBytes,
                        names = progressNames,
                        update = { progressNames.add(snapshot.path) },
                    )
                    val source = publisher.snapshotFile(candidate.siteDirectory, snapshot.path)
                    // Reading runs on the IO dispatcher so blocking disk access stays off the
                    // calling dispatcher.
                    val bytes = withContext(Dispatchers.IO) { source.readBytes() }
                    // The file on disk must still match what was prepared for this release.
                    if (bytes.size.toLong() != snapshot.bytes ||
                        DashboardPublisher.hasher().hash(bytes) != snapshot.sha256
                    ) {
                        throw DashboardPublicationException(
                            "The prepared snapshot changed before upload. Prepare it again."
                        )
                    }
                    publisher.clientOf().uploadReleaseFile(
                        snapshotPath = snapshotPath,
                        releaseId = response.release.id,
                        fileId = file.id,
                        bytes = bytes,
                    )
                    // In the second report, the path leaves the in-progress names and the counters
                    // grow by one file and its prepared size, so a 2048-byte file adds 1 and 2048.
                    uploadPending(
                        mutex = mutex,
                        progressCallback = progressCallback,
                        uploadedCount = uploadedCount,
                        files = files,
                        uploadedBytes = uploadedBytes,
                        totalBytes = totalBytes,
                        names = progressNames,
                        update = {
                            progressNames.remove(snapshot.path)
                            uploadedCount.element += 1
                            uploadedBytes.element += snapshot.bytes
                        },
                    )
                } finally {
                    semaphore.release()
                }
            }
        }
        // If any check or upload fails, awaitAll throws that failure instead of returning the
        // list.
        return jobs.awaitAll()
    }
}
