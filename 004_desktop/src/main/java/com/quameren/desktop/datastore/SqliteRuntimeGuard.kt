package com.quameren.desktop.datastore

import io.github.oshai.kotlinlogging.KotlinLogging
import java.sql.Connection
import java.sql.DriverManager

/**
 * Startup-time verifier that the loaded SQLite native library is at least as new as 3.51.3,
 * the first version that contains the WAL-reset corruption fix.
 *
 * The reported version is read via `SELECT sqlite_version()`. The driver-version value from
 * `SQLiteJDBCLoader.getVersion()` is captured only as a diagnostic field and **is not** used
 * for the trust decision.
 *
 * If the probe reports anything older than [minimumVersion], or cannot probe at all,
 * [failIfRuntimeUnsafe] fails with [ErrorCode.UNSAFE_SQLITE_RUNTIME] and the project
 * datastore must stay disabled for the current session.
 */
object SqliteRuntimeGuard {

    private val logger = KotlinLogging.logger {}

    /** Minimum SQLite version that contains the WAL-reset corruption fix. */
    internal val minimumVersion: SqliteRuntimeVersion = SqliteRuntimeVersion(3, 51, 3)

    /**
     * Volatile so a probe stored under the lock is fully visible to threads that read it without
     * locking. A failed probe is cached as well, so the datastore stays disabled for the rest of
     * the session.
     */
    @Volatile
    private var cachedProbe: DatastoreRuntimeCheck? = null

    /**
     * Returns the cached runtime probe, performing it on first call.
     */
    internal fun getProbe(): DatastoreRuntimeCheck {
        val cached = cachedProbe
        if (cached != null) return cached
        // Reads the cache again inside the lock so that two first callers never both run the
        // probe.
        return synchronized(this) { cachedProbe ?: probeRuntime().also { cachedProbe = it } }
    }

    /**
     * Fails with [ErrorCode.UNSAFE_SQLITE_RUNTIME] when the cached probe reports a SQLite
     * runtime older than [minimumVersion] or fails to probe. Returns silently when the runtime
     * is accepted.
     */
    fun failIfRuntimeUnsafe() {
        val probe = getProbe()
        if (probe.safe) return
        // reportedVersion is null only when the probe itself threw.
        val reported = probe.reportedVersion ?: "unavailable"
        fail(
            ErrorCode.UNSAFE_SQLITE_RUNTIME,
            "Project DB is disabled: the loaded SQLite runtime is $reported, which " +
                "predates the WAL-reset corruption fix in $minimumVersion. Ipek will not " +
                "open a project datastore on a runtime that can lose committed data.",
            listOf(
                "Reinstall or update Ipek so it ships org.xerial:sqlite-jdbc 3.53.2.1 or newer.",
                "If this is a development build, confirm no other sqlite-jdbc is on the " +
                    "classpath and that -Dorg.sqlite.lib.path is not pointing at an older " +
                    "native.",
                "Existing Project DB files are untouched and remain readable once the runtime " +
                    "is fixed."
            ),
        )
    }

    private fun probeRuntime(): DatastoreRuntimeCheck {
        val captured = runCatching {
            // An in-memory connection checks the native library without touching any project file.
            openMemoryConnection().use { connection ->
                val queried = querySingleString(connection, "SELECT sqlite_version()")
                // The driver version is looked up by reflection. Any failure leaves it null and
                // never affects isSafe.
                val drvVer = runCatching {
                    val loader = Class.forName("org.sqlite.SQLiteJDBCLoader")
                    val getVersion = loader.getMethod("getVersion")
                    getVersion.invoke(null) as? String
                }.getOrNull()
                // An unparseable version string yields null, which is treated as unsafe.
                val parsed = SqliteRuntimeVersion.parse(queried)
                DatastoreRuntimeCheck(
                    reportedVersion = queried,
                    parsedVersion = parsed,
                    driverVersion = drvVer,
                    safe = parsed != null && parsed >= minimumVersion,
                    failure = null,
                )
            }
        }.getOrElse { failure ->
            logger.error(failure) { "Failed to probe the SQLite runtime version" }
            // Any failure to open, query or parse is recorded as unsafe. The message falls back to
            // the exception class name.
            DatastoreRuntimeCheck(
                reportedVersion = null,
                parsedVersion = null,
                driverVersion = null,
                safe = false,
                failure = failure.message ?: failure::class.simpleName,
            )
        }
        if (captured.safe) {
            logger.info { describeAccepted(captured) }
        } else {
            logger.error { describeRejected(captured) }
        }
        return captured
    }

    private fun openMemoryConnection(): Connection =
        DriverManager.getConnection("jdbc:sqlite::memory:")

    private fun querySingleString(connection: Connection, sql: String): String? {
        connection.createStatement().use { statement ->
            return statement.executeQuery(sql).use { resultSet ->
                if (resultSet.next()) resultSet.getString(1) else null
            }
        }
    }

    private fun describeAccepted(check: DatastoreRuntimeCheck): String =
        "SQLite runtime verified for Project DB; sqlite=${check.reportedVersion}, " +
            "driver=${check.driverVersion ?: "unknown"}"

    private fun describeRejected(check: DatastoreRuntimeCheck): String =
        "SQLite runtime REJECTED for Project DB; sqlite=${check.reportedVersion ?: "unavailable"}, " +
            "minimum=$minimumVersion, failure=${check.failure ?: "version too old"}"
}
