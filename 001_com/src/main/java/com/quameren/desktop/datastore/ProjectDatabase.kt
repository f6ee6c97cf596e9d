package com.quameren.desktop.datastore

import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.sqlite.SQLiteConnection
import java.io.Closeable
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext

/**
 * One per-project SQLite database and its connection pool.
 *
 * ## Concurrency model
 *
 * SQLite permits many concurrent readers (via WAL) but only one writer. The runtime mirrors this:
 *
 * - [executeWrite] acquires a single mutex, giving writes in-process serial ordering.
 * - [executeRead] uses a bounded pool of independent connections, up to [maxConnections]
 *   borrowed at once.
 */
internal class ProjectDatabase internal constructor(
    val projectDir: File,
    @JvmField val dbFile: File,
    private val clock: () -> Long = System::currentTimeMillis,
    private val maxConnections: Int = 6,
) : Closeable {

    private val logger = KotlinLogging.logger {}

    /** The serial write gate. One writer per DB at a time. */
    private val writeLock = Mutex()

    /** Bounds the number of read connections borrowed at once. */
    private val connectionPermits = Semaphore(maxConnections)
    private val idleConnections = ConcurrentLinkedQueue<SQLiteConnection>()
    private val openCount = AtomicInteger(0)
    private val closed = AtomicBoolean(false)
    private val accepting = AtomicBoolean(true)

    /** The single long-lived writer connection, created on first write. */
    @Volatile
    private var primaryConnection: SQLiteConnection? = null

    @Volatile
    var storeState: StoreState = StoreState(2, false)
        private set

    /** Terminal read-only reason, if a fatal safety signal tripped since open. */
    @Volatile
    var readOnlyError: StoreError? = null
        private set

    /** True once [initialize] has loaded the store state. */
    @Volatile
    var isOpened: Boolean = false
        private set

    /** Writes counted since the last checkpoint. */
    private val writeCounter = AtomicLong(0L)

    /** Set during [initialize]: whether the open-in-progress marker file existed before this open. */
    var markerExisted: Boolean = false
        private set

    val walFile: File get() = File(dbFile.parentFile, "${dbFile.name}-wal")
    val openMarkerFile: File get() = File(projectDir, ".ipek/datastore-open.marker")
    private val directoryPath: String get() = projectDir.absolutePath

    /** Loads the store state on the writer connection, prunes, and writes the open marker. */
    internal fun initialize(connection: SQLiteConnection) {
        // Read before the marker is rewritten below. It is true when an earlier open was never
        // followed by a close that deleted the marker.
        markerExisted = openMarkerFile.exists()
        val state = ProjectMetadata.readState(connection, clock())
        storeState = state
        if (state.readOnly) {
            val code = state.errorCode ?: StoreErrorCode.STORE_READ_ONLY
            val message = state.errorMessage ?: "Project DB is open read-only."
            readOnlyError = StoreError(code, message, listOf("Update Ipek to a version that understands this store's format."))
        }
        // Set even when the store is read-only, so reads still work in that state.
        isOpened = true
        // A pruning failure is ignored and does not stop the open.
        runCatching { JournalPruner.prune(connection, clock()) }

        runCatching {
            openMarkerFile.parentFile?.mkdirs()
            openMarkerFile.writeText(clock().toString())
        }.onFailure { logger.warn(it) { "Could not write the Project DB open marker" } }
    }

    fun markReadOnly(error: StoreError) {
        readOnlyError = error
        logger.error { "Project DB is now read-only: ${error.code.wireName} — ${error.message}" }
    }

    private fun ensureOpen() {
        if (!accepting.get() || closed.get()) {
            DbErrors.fail(
                StoreErrorCode.CANCELLED,
                "Project DB for '${projectDir.name}' is closing and is no longer accepting work.",
                retryable = false,
            )
        }
    }

    /** Closes only the dedicated writer connection without marking the whole database closed. */
    internal fun closeWriter() {
        val writer = primaryConnection
        // Cleared before closing, so the next ensureWriter opens a fresh connection.
        primaryConnection = null
        runCatching { writer?.close() }
    }

    /** Returns true only for the first caller. */
    internal fun tryBeginClose(): Boolean = closedStopOnce.compareAndSet(false, true)
    private val closedStopOnce = AtomicBoolean(false)

    /** Stops accepting new work while allowing already accepted work to finish. */
    internal fun stopAccepting() {
        accepting.set(false)
    }

    /** Throws the persisted read-only error when writes must be rejected. */
    internal fun throwIfReadOnly() {
        readOnlyError?.let { error ->
            DbErrors.fail(error.code, error.message, error.hints)
        }
    }

    /**
     * Executes [block] against the single writer connection, serialized against all other writes
     * on this database. A nested call from inside [block] fails instead of deadlocking.
     */
    suspend fun <T> executeWrite(block: suspend (SQLiteConnection) -> T): T {
        ensureOpen()
        // Nested executeWrite on the same coroutine would deadlock on the single writer mutex, so
        // detect it via the WriterContext element and fail with a stable, actionable error.
        val reentrancy = coroutineContext[WriterContext]
        // Only a nested write to this same directory is rejected.
        if (reentrancy != null && reentrancy.path == directoryPath) {
            DbErrors.fail(
                StoreErrorCode.SQL_NOT_ALLOWED,
                "A Project DB write is already in progress for this project. " +
                    "Nested writes are not supported and would deadlock the single writer.",
                listOf(
                    "Inside transaction { }, use the scope's own execute/executeBatch/kv methods " +
                        "rather than calling the service again.",
                    "Do migrations outside a transaction; they take their own.",
                ),
            )
        }
        return writeLock.withLock {
            // Checked again under the lock: a close may have begun while this writer was queued on
            // the mutex.
            ensureOpen()
            // The element carries this database's path, so a write to a different project's
            // database from inside block is still allowed.
            withContext(WriterContext(directoryPath)) {
                block(ensureWriter())
            }
        }
    }

    /**
     * Executes [block] against a pooled connection, so reads never block the writer.
     * The permit is always released in `finally`.
     */
    suspend fun <T> executeRead(block: suspend (SQLiteConnection) -> T): T {
        ensureOpen()
        connectionPermits.acquire()
        try {
            // Checked again after the permit is granted, because a close may have begun while this
            // reader was suspended waiting for it.
            ensureOpen()
            val connection = idleConnections.poll() ?: openConnection()
            var reusable = true
            try {
                return block(connection)
            } catch (throwable: Throwable) {
                // A connection that failed busy is closed instead of returned to the pool.
                reusable = !SqliteSupport.isBusy(throwable)
                throw throwable
            } finally {
                // Once the database is closed, the connection is closed here rather than offered
                // back, since the close drain may already have emptied the pool.
                if (reusable && !closed.get()) {
                    idleConnections.offer(connection)
                } else {
                    openCount.decrementAndGet()
                    runCatching { connection.close() }
                }
            }
        } finally {
            connectionPermits.release()
        }
    }

    private fun openConnection(): SQLiteConnection {
        // Counted before the open so a connection being opened is already included; the catch
        // below undoes the count if the open throws.
        openCount.incrementAndGet()
        return try {
            SchemaMigrator.openReader(dbFile)
        } catch (throwable: Throwable) {
            openCount.decrementAndGet()
            throw throwable
        }
    }

    private fun ensureWriter(): SQLiteConnection =
        primaryConnection ?: SchemaMigrator.openWriter(dbFile).also { primaryConnection = it }

    /**
     * Runs `wal_checkpoint(TRUNCATE)` on [connection].
     *
     * The PRAGMA returns `(busy, log, checkpointed)` — column 1 is the busy flag, not an error
     * code.
     *
     * @return true if the PRAGMA reported busy, false on clean completion.
     */
    private fun checkpoint(connection: SQLiteConnection): Boolean {
        return connection.createStatement().use { statement ->
            statement.setQueryTimeout(10)
            statement.executeQuery("PRAGMA wal_checkpoint(TRUNCATE)").use { resultSet ->
                if (resultSet.next()) {
                    val busyFlag = resultSet.getInt(1)
                    busyFlag != 0
                } else {
                    // No result row is treated as not busy.
                    false
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Graceful close (instance-level)
    //
    // Stops new work, waits for every read permit, drains the pool, checkpoints once under the
    // write lock, and then closes the writer.
    // ---------------------------------------------------------------------------------------

    /** Records one committed write and reports whether the periodic checkpoint threshold is crossed. */
    internal fun shouldCheckpoint(threshold: Long): Boolean {
        val count = writeCounter.incrementAndGet()
        if (count < threshold) return false
        // CAS so only one committing writer wins the checkpoint.
        return writeCounter.compareAndSet(count, 0L)
    }

    /** Current time from the injected clock. */
    internal fun readClock(): Long = clock()

    /**
     * Checkpoints and closes the writer, after taking every read permit and closing the pooled
     * connections. A second call returns a clean report without doing anything.
     */
    internal suspend fun checkpointAndClose(): CloseReport {
        if (!closed.compareAndSet(false, true)) {
            // A repeat call reports clean with a WAL size of 0 and does not inspect the files.
            return CloseReport(true, true, 0L)
        }
        accepting.set(false)

        // Take every permit so no reader still holds a pooled connection; they are not released.
        repeat(maxConnections) {
            // Each acquire waits until a borrowed read connection comes back. The permits are
            // never released, so executeRead cannot start again after this.
            runCatching { connectionPermits.acquire() }
        }

        while (true) {
            val connection = idleConnections.poll() ?: break
            runCatching { connection.close() }
            openCount.decrementAndGet()
        }

        var walEmpty = true
        var failure: String? = null

        // Taking the write lock lets an in-flight writer finish before the checkpoint. Writers
        // still queued on the lock then fail their second ensureOpen.
        writeLock.withLock {
            val writer = primaryConnection
            if (writer != null) {
                runCatching { checkpoint(writer) }
                    .onFailure { throwable ->
                        walEmpty = false
                        failure = "Checkpoint failed: ${throwable.message}"
                        logger.warn(throwable) { "WAL checkpoint failed while closing Project DB" }
                    }
                    .onSuccess { busy ->
                        if (busy) {
                            walEmpty = false
                            failure = "Checkpoint reported busy; WAL content remains and will be replayed on next open."
                        }
                    }
                runCatching { writer.close() }
                primaryConnection = null
            }
        }

        runCatching { openMarkerFile.delete() }
        val walSize = SqliteSupport.fileSize(walFile)
        // Reported clean only when the checkpoint was neither busy nor failed and the WAL file is
        // zero bytes, which TRUNCATE leaves on success.
        return CloseReport(true, walEmpty && walSize == 0L, walSize, failure)
    }

    /**
     * Abrupt instance close: stops new work, closes pooled connections and, unless a writer still
     * holds the write lock, closes the writer and deletes the open marker.
     */
    override fun close() {
        // Read connections that are still borrowed are closed by executeRead's finally, because
        // closed is now set.
        closed.set(true)
        accepting.set(false)

        while (true) {
            val connection = idleConnections.poll() ?: break
            runCatching { connection.close() }
        }
        // A writer still holding the lock owns the primary connection; leave it instead of
        // closing it underneath that writer.
        if (writeLock.isLocked) {
            logger.warn { "Project DB writer for '${projectDir.name}' is busy at abrupt close; leaving it to the OS" }
            return
        }

        runCatching { primaryConnection?.close() }
        primaryConnection = null
        runCatching { openMarkerFile.delete() }
    }

    companion object
}
