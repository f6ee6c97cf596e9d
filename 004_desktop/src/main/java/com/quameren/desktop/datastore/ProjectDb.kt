package com.quameren.desktop.datastore

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.Closeable
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import org.sqlite.SQLiteConnection

/**
 * A live handle to one Project DB.
 *
 * - **One writer at a time.** A single write connection, serialized by a per-project mutex.
 * - **Many readers.** Readers are opened read-only and kept in a small pool, bounded by
 *   [maxConnections], so several reads can overlap.
 *
 * Construction opens nothing; connections are opened lazily on first use.
 *
 * @param projectDir the project this store belongs to.
 * @param dbFile the database file of the store.
 * @param clock the time source.
 * @param maxConnections the read-pool size.
 */
class ProjectDb(
    val projectDir: File,
    @JvmField val dbFile: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val maxConnections: Int = 6,
) : Closeable {
    // SQLite names the WAL file after the database with a "-wal" suffix.
    val walFile: File
        get() = File(dbFile.parentFile, "${dbFile.name}-wal")

    /**
     * A marker written once the store has opened and removed again on close. One that is still
     * present when the store is opened means the previous handle did not close cleanly. It holds
     * the time at which the store was opened.
     */
    val openMarkerFile: File
        get() = File(projectDir, ".ipek/datastore-open.marker")

    private val log: KLogger = KotlinLogging.logger {}

    private val writeLock = Mutex()

    // Bounds the number of read connections in use at once.
    private val readerPermits = Semaphore(maxConnections)

    // Readers are opened on demand and returned to the pool for reuse instead of being closed.
    private val idleReaders = ConcurrentLinkedQueue<SQLiteConnection>()
    private val readerCount = AtomicInteger(0)

    // Set once either close path has begun.
    private val closing = AtomicBoolean(false)

    // Cleared once shutdown starts; new reads and writes are then refused with CANCELLED.
    private val accepting = AtomicBoolean(true)

    /** The single write connection, opened on first use. */
    @Volatile
    private var writer: SQLiteConnection? = null

    /** The schema posture, published once the store has opened and migrated. */
    @Volatile
    var schema: DatastorePlatformState = DatastorePlatformState(2, readOnly = false)
        private set

    /** The reason the store is blocked, if any. */
    @Volatile
    var failure: DatastoreReadOnlyBlock? = null
        private set

    /** Whether [initialize] has run and [schema] is meaningful. */
    @Volatile
    var ready: Boolean = false
        private set

    private val writeCount = AtomicLong(0)

    /** Whether the open marker already existed before this handle started, that is, the prior
     * handle did not close cleanly. Meaningful once [initialize] has run. */
    var markerExisted: Boolean = false
        private set

    /** Set by [beginShutdown]. */
    private val shutdownStarted = AtomicBoolean(false)

    /** Counts a write and reports whether the caller should checkpoint now. */
    fun shouldCheckpoint(threshold: Long): Boolean {
        // With threshold 3, the first two calls return false and the third returns true and resets
        // the count to 0.
        val n = writeCount.incrementAndGet()
        if (n < threshold) return false
        // Only one caller wins the reset.
        return writeCount.compareAndSet(n, 0)
    }

    fun currentTime(): Long = clock()

    /**
     * Runs [block] with the project's write connection, holding the per-project writer exclusively
     * for its entire duration.
     *
     * Writes on the same project are strictly serialized; writes on different projects proceed
     * concurrently on their own handles.
     */
    suspend fun <T> executeWrite(block: suspend (SQLiteConnection) -> T): T {
        checkAccepting()

        // Nested writes on the same project are rejected rather than deadlocked; the active writer
        // is visible through the coroutine context.
        val projectKey = projectKeyOrNull()
        val parent = coroutineContext[TransactionNameElement]
        // The key is the absolute project path, so a write on a different project nested inside
        // this one still proceeds.
        if (parent != null && parent.name == projectKey) {
            fail(
                ErrorCode.SQL_NOT_ALLOWED,
                "A Project DB write is already in progress for this project. Nested writes are not supported and would deadlock the single writer.",
                details = listOf(
                    "Inside transaction { }, use the scope's own execute/executeBatch/kv methods rather than calling the service again.",
                    "Do migrations outside a transaction; they take their own.",
                ),
            )
        }
        return writeLock.withLock {
            // Checked again because shutdown may have started while this call waited for the lock.
            checkAccepting()
            withContext(TransactionNameElement(projectKey)) {
                block(getOrOpenWriter())
            }
        }
    }

    /**
     * Runs [block] with a read connection.
     *
     * Reads are **not** serialized against writes; each read runs on its own pooled reader
     * connection.
     */
    suspend fun <T> executeRead(block: suspend (SQLiteConnection) -> T): T {
        checkAccepting()
        return readerPermits.withPermit {
            // Checked again because shutdown may have started while this call waited for a permit.
            checkAccepting()
            val connection = idleReaders.poll() ?: openReader()
            // A connection that failed with a corruption-class error is closed rather than returned
            // to the pool, so the next read opens a fresh one.
            var healthy = true
            try {
                block(connection)
            } catch (error: Throwable) {
                // Errors outside the corruption class leave the connection healthy, and it goes
                // back to the pool.
                healthy = !error.isCorruptionError()
                throw error
            } finally {
                // Once closing is set, connections are closed here rather than pooled, so the pool
                // stays empty after shutdown drains it.
                if (healthy && !closing.get()) idleReaders.offer(connection) else {
                    readerCount.decrementAndGet()
                    runCatching { connection.close() }
                }
            }
        }
    }

    private fun projectKeyOrNull(): String = projectDir.absolutePath

    private fun getOrOpenWriter(): SQLiteConnection {
        // Reached only under writeLock, so two writes cannot both open a writer.
        writer?.let { return it }
        return SqliteConnections.openWriter(dbFile).also { writer = it }
    }

    private fun openReader(): SQLiteConnection {
        // Counted before opening; the catch undoes the count so a failed open does not inflate it.
        readerCount.incrementAndGet()
        return try {
            SqliteConnections.openReadOnly(dbFile)
        } catch (error: Throwable) {
            readerCount.decrementAndGet()
            throw error
        }
    }

    /**
     * Migrates a just-opened store, publishes its schema posture and writes the open marker.
     */
    fun initialize(connection: SQLiteConnection) {
        // Read before the marker is written further down, otherwise it would always be true.
        markerExisted = openMarkerFile.exists()
        val platform = ProjectDbSchema.openOrMigrate(connection, clock())
        schema = platform
        if (platform.readOnly) {
            val code = platform.readOnlyReason ?: ErrorCode.STORE_READ_ONLY
            val message = platform.readOnlyMessage ?: "Project DB is open read-only."
            failure = DatastoreReadOnlyBlock(
                code,
                message,
                listOf("Update Ipek to a version that understands this store's format."),
            )
        }
        // Set before pruning and writing the marker, so a failure in either still leaves the
        // handle ready.
        ready = true

        // Pruning is opportunistic; a failure here is ignored.
        runCatching { JournalWriter.prune(connection, clock()) }

        // The marker is written only once the store is actually open and validated.
        try {
            openMarkerFile.parentFile?.mkdirs()
            openMarkerFile.writeText(clock().toString())
        } catch (error: Throwable) {
            // A failed marker write is only logged, so the open goes ahead without a marker.
            log.warn(error) { "Could not write the Project DB open marker" }
        }
    }

    /** Records a blocking posture; [throwIfFailed] then reports it. */
    fun markFailed(reason: DatastoreReadOnlyBlock) {
        failure = reason
        log.error { "Project DB is now read-only: ${reason.code.code} — ${reason.message}" }
    }

    /** Drops the write connection; the next write opens a fresh one. */
    fun closeWriter() {
        val current = writer
        // Cleared first so the next write opens a fresh connection even if close throws.
        writer = null
        runCatching { current?.close() }
    }

    // ---- Shutdown ----

    /** Claims the single shutdown transition. */
    fun beginShutdown(): Boolean = shutdownStarted.compareAndSet(false, true)

    /** Refuses new reads and writes. */
    fun stopAccepting() { accepting.set(false) }

    /** Throws the recorded blocking posture, if any. No-op on a healthy handle. */
    fun throwIfFailed() {
        failure?.let { fail(it.code, it.message, details = it.nextActions) }
    }

    /**
     * Graceful close: waits for the readers, drains the pool, checkpoints the WAL (TRUNCATE),
     * closes the writer and removes the marker. Only the first call does the work.
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun shutdownGracefully(): DatastoreCloseResult {
        // Only the first close does the work. Later calls report a clean, empty close without
        // looking at the WAL file again.
        if (!closing.compareAndSet(false, true)) return DatastoreCloseResult(closed = true, checkpointComplete = true, walBytesRemaining = 0L)
        accepting.set(false)
        // Taking every permit waits until each in-flight read has handed its permit back. The
        // permits are released after the drain; reads that then get one are refused by checkAccepting.
        var heldPermits = 0
        repeat(maxConnections) {
            if (runCatching { readerPermits.acquire() }.isSuccess) heldPermits++
        }
        // Readers that finish after closing is set close their own connection, so this drain only
        // has to deal with ones already idle.
        while (true) {
            val reader = idleReaders.poll() ?: break
            runCatching { reader.close() }
            readerCount.decrementAndGet()
        }
        repeat(heldPermits) { readerPermits.release() }
        var clean = true
        var detail: String? = null
        // Holding the write lock waits for any in-flight write to finish before checkpointing and
        // closing the writer.
        writeLock.withLock {
            val w = writer
            if (w != null) {
                try {
                    val busy = checkpointWal(w)
                    if (busy) {
                        clean = false
                        detail = "Checkpoint reported busy; WAL content remains and will be replayed on next open."
                    }
                } catch (error: Throwable) {
                    clean = false
                    detail = "Checkpoint failed: ${error.message}"
                    log.warn(error) { "WAL checkpoint failed while closing Project DB" }
                }
                runCatching { w.close() }
                writer = null
            }
        }
        runCatching { openMarkerFile.delete() }
        val walBytes = walFile.lengthOrZero()
        // A clean close needs both a non-busy checkpoint and an empty WAL file. A clean checkpoint
        // that leaves 4096 WAL bytes still reports cleanTruncate = false.
        return DatastoreCloseResult(closed = true, checkpointComplete = clean && walBytes == 0L, walBytesRemaining = walBytes, detail = detail)
    }

    /** Runs a TRUNCATE checkpoint; returns whether SQLite reported it busy. */
    private fun checkpointWal(connection: SQLiteConnection): Boolean =
        connection.createStatement().use { stmt ->
            stmt.queryTimeout = 10
            val set = stmt.executeQuery("PRAGMA wal_checkpoint(TRUNCATE)")
            // The first column of wal_checkpoint's result row is SQLite's busy flag; 0 means the
            // checkpoint was not blocked.
            set.use { if (it.next()) it.getInt(1) != 0 else false }
        }

    /** Non-graceful close: closes handles and removes the marker; does not checkpoint. */
    override fun close() {
        closing.set(true)
        accepting.set(false)
        // Drain the reader pool completely without waiting for reader permits.
        while (true) {
            val reader = idleReaders.poll() ?: break
            runCatching { reader.close() }
        }
        // Never close the writer out from under an in-flight write; a still-busy writer is left
        // to the OS.
        if (writeLock.isLocked) {
            log.warn { "Project DB writer for '${projectDir.name}' is busy at abrupt close; leaving it to the OS" }
            return
        }
        runCatching { writer?.close() }
        writer = null
        runCatching { openMarkerFile.delete() }
    }

    companion object

    private fun checkAccepting() {
        // close() sets only closing, so both flags are checked here.
        if (accepting.get() && !closing.get()) return
        fail(
            ErrorCode.CANCELLED,
            "Project DB for '${projectDir.name}' is closing and is no longer accepting work.",
            retryable = false,
        )
    }
}
