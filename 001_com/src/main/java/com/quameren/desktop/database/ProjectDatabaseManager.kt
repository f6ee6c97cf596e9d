/*
 * Hands out shared, reference-counted connections to each project's database and closes each
 * connection when its last lease is released. Every acquire resolves the project folder to a
 * canonical path and uses the canonical path of project.db as the map key. Under one lock, it
 * either reuses the session for that key and raises its count, or opens a new session. Opening a
 * new session means taking a backup if one is needed, opening the connection, migrating and
 * verifying. Each lease's close routes back to release, which lowers the count and closes the
 * connection at zero. Deletion guards reserve a key so that no acquire can open that database
 * until the guard is closed.
 */
package com.quameren.desktop.database

import com.quameren.desktop.domain.models.Project
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns the lifecycle of every project's `project.db` connection.
 * Sessions are keyed by canonical database path and reference-counted, so
 * concurrent users and project deletion never open competing connections
 * for the same database.
 */
class ProjectDatabaseManager {

    private val logger = KotlinLogging.logger {}
    private val lock = Any()
    /**
     * Holds one entry per open database file. The entry's references field counts the leases that
     * are not yet closed. The map and those counts are only read or changed while holding lock.
     */
    private val sessions = mutableMapOf<String, ManagedProjectDatabaseSession>()
    /**
     * Holds the keys reserved by deletion guards; acquire refuses to open any key in this set.
     */
    private val databasesBeingDeleted = mutableSetOf<String>()

    fun acquire(project: Project): ProjectDatabaseLease =
        acquire(project.id, File(project.folderPath))

    /** Opens the project database, creating and migrating it if needed. */
    fun acquire(projectId: String, projectRoot: File): ProjectDatabaseLease =
        acquire(projectId, projectRoot, allowCreate = true)

    fun acquireExisting(project: Project): ProjectDatabaseLease =
        acquireExisting(project.id, File(project.folderPath))

    /**
     * Opens or shares the project database but never creates a first-time
     * `project.db` as a side effect.
     */
    fun acquireExisting(projectId: String, projectRoot: File): ProjectDatabaseLease =
        acquire(projectId, projectRoot, allowCreate = false)

    private fun acquire(projectId: String, projectRoot: File, allowCreate: Boolean): ProjectDatabaseLease {
        val root = canonicalProjectRoot(projectRoot)
        val db = File(root, PROJECT_DATABASE_FILE).canonicalFile
        // The file is checked before the lock is taken, so acquireExisting fails without ever
        // causing a missing or zero-length project.db to be created.
        if (!allowCreate && (!db.exists() || db.length() == 0L)) {
            throw ProjectDatabaseConnectionException("Project database is missing or empty: ${db.absolutePath}")
        }
        val key = db.absolutePath
        // openSession runs inside the lock, so the backup and migrations finish before any other
        // caller can share this session. Acquires for other projects also wait during this time.
        val session = synchronized(lock) {
            if (key in databasesBeingDeleted) {
                throw ProjectDatabaseConnectionException("Project is being deleted and cannot be opened.")
            }
            val existing = sessions[key]
            if (existing != null) {
                // The same database file reached under a different project id is rejected, and the
                // existing count is left unchanged.
                if (existing.projectId != projectId) {
                    throw IllegalArgumentException(
                        "Project database is already open under a different project identity.",
                    )
                }
                existing.references += 1
                existing
            } else {
                // If openSession throws, nothing is stored in the map and the lock is released
                // with no entry left behind.
                openSession(projectId, root, db).also {
                    it.references = 1
                    sessions[key] = it
                }
            }
        }
        return ProjectDatabaseLease(session) { release(key, session) }
    }

    /**
     * Reserves a project path for deletion and proves the database is not open.
     * The returned guard also prevents reopening until closed.
     */
    fun acquireDeletionGuard(project: Project): AutoCloseable {
        val root = canonicalProjectRoot(File(project.folderPath))
        val key = File(root, PROJECT_DATABASE_FILE).canonicalFile.absolutePath
        synchronized(lock) {
            if (sessions[key] != null) {
                throw ProjectDatabaseConnectionException(
                    "Project '${project.name}' is busy. Close its active operation and try deleting it again.",
                )
            }
            check(databasesBeingDeleted.add(key)) {
                "Project '${project.name}' is already being deleted."
            }
        }
        val released = AtomicBoolean(false)
        return AutoCloseable {
            if (released.compareAndSet(false, true)) {
                synchronized(lock) { databasesBeingDeleted.remove(key) }
            }
        }
    }

    /** Creates or opens and verifies the project database, then releases it. */
    fun initialize(project: Project) {
        acquire(project.id, File(project.folderPath), allowCreate = true).close()
    }

    fun activeSessionCount(): Int = synchronized(lock) { sessions.size }

    /** Closes every open project database connection. */
    fun closeAll() {
        val active = synchronized(lock) {
            sessions.values.toList().also { sessions.clear() }
        }
        active.forEach(::closeSession)
    }

    private fun release(key: String, expected: ManagedProjectDatabaseSession) {
        val closeable = synchronized(lock) {
            val current = sessions[key]
            // The check is by identity, so a lease whose session was already removed by closeAll
            // does nothing here, even if a newer session now sits under the same key.
            if (current !== expected) return
            current.references -= 1
            // For example, two leases give a count of 2. The first close lowers it to 1 and keeps
            // the session. The second lowers it to 0, removes the entry and returns the session
            // for closing.
            if (current.references <= 0) sessions.remove(key) else null
        }
        // Closing happens outside the lock, so the checkpoint and close I/O do not block other
        // acquires.
        closeable?.let(::closeSession)
    }

    private fun openSession(projectId: String, projectRoot: File, databaseFile: File): ManagedProjectDatabaseSession {
        // An existing database gets a backup copy before migrations run.
        if (databaseFile.exists() && databaseFile.length() > 0L) createMigrationBackupIfNeeded(databaseFile)
        val driver = try {
            SqliteConnectionPolicy.open(databaseFile)
        } catch (error: Throwable) {
            throw ProjectDatabaseConnectionException("Could not safely open ${databaseFile.absolutePath}", error)
        }
        return try {
            DatabaseMigrations.apply(driver, projectRoot)
            SqliteConnectionPolicy.verify(driver)
            ManagedProjectDatabaseSession(
                projectId = projectId,
                projectRoot = projectRoot,
                databaseFile = databaseFile,
                driver = driver,
                database = IpekDatabase(driver),
            )
        } catch (error: Throwable) {
            runCatching { driver.close() }
            // Exceptions from this package's own hierarchy pass through unchanged; any other
            // failure is wrapped as a migration error.
            if (error is ProjectDatabaseException) throw error
            throw ProjectDatabaseMigrationException("Project database could not be migrated safely.", error)
        }
    }

    private fun createMigrationBackupIfNeeded(databaseFile: File) {
        // Inspect the file before any migration statements touch it.
        // A v6 database without foreign key violations needs no copy.
        val startingVersion = rawUserVersion(databaseFile)
        // A null or non-numeric count is treated as zero violations.
        val hasStoredForeignKeyViolations = SqliteConnectionPolicy.open(databaseFile).use { driver ->
            (SqliteConnectionPolicy.run { driver.scalar("SELECT COUNT(*) FROM pragma_foreign_key_check") }
                ?.toLongOrNull() ?: 0L) > 0L
        }
        // Example: version 6 with no violations takes no backup. Version 4 produces
        // "project.db.pre-migration-v4.bak". Version 7 with violations produces
        // "project.db.pre-repair-v7.bak".
        if (startingVersion >= 6 && !hasStoredForeignKeyViolations) return

        // Make the recovery candidate self-contained before copying it.
        SqliteConnectionPolicy.open(databaseFile).use { driver ->
            driver.execute(null, "PRAGMA wal_checkpoint(TRUNCATE)", 0)
        }
        val reason = if (startingVersion < 6) "migration" else "repair"
        val backup = File(
            databaseFile.parentFile,
            "${databaseFile.name}.pre-$reason-v$startingVersion.bak",
        )
        // A backup with the same name from an earlier run is overwritten.
        Files.copy(databaseFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING)

        // Only the newest single recovery point is retained. The fresh copy
        // above is never deleted if older-pattern cleanup fails.
        databaseFile.parentFile?.listFiles { file ->
            (
                file.name.startsWith("${databaseFile.name}.pre-migration-v") ||
                    file.name.startsWith("${databaseFile.name}.pre-repair-v")
                ) && file != backup
        }?.forEach { runCatching { it.delete() } }
    }

    /**
     * A missing or non-numeric user_version reads as 0, which always leads to a pre-migration
     * backup.
     */
    private fun rawUserVersion(databaseFile: File): Int = try {
        SqliteConnectionPolicy.open(databaseFile).use { driver ->
            SqliteConnectionPolicy.run { driver.scalar("PRAGMA user_version") }?.toIntOrNull() ?: 0
        }
    } catch (error: Throwable) {
        throw ProjectDatabaseConnectionException("Could not inspect the project schema version.", error)
    }

    private fun closeSession(session: ManagedProjectDatabaseSession) {
        runCatching {
            // A failed checkpoint is only logged, and the connection is still closed afterwards.
            session.driver.execute(null, "PRAGMA wal_checkpoint(TRUNCATE)", 0)
        }.onFailure { logger.warn(it) { "Project database WAL checkpoint did not complete" } }
        runCatching { session.driver.close() }
            .onFailure { logger.warn(it) { "Project database connection did not close cleanly" } }
    }

    private fun canonicalProjectRoot(root: File): File {
        val normalized = root.toPath().toAbsolutePath().normalize()
        // Only the folder's own final path element is checked here, before canonicalFile would
        // quietly resolve the link.
        require(!Files.isSymbolicLink(normalized)) { "Project folder cannot be a symbolic link." }
        // Because the canonical form is used, different spellings of the same folder produce the
        // same session key.
        val canonical = root.canonicalFile
        require(canonical.exists() && canonical.isDirectory) {
            "Project folder is unavailable: ${canonical.absolutePath}"
        }
        return canonical
    }

    companion object {
        const val PROJECT_DATABASE_FILE = "project.db"
    }
}
