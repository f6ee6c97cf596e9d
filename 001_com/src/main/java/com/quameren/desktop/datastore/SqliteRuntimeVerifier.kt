/*
 * Decides whether the loaded SQLite runtime is new enough for the project datastore.
 * getRuntimeCheck lazily runs probeRuntime, which opens an in-memory connection, reads
 * sqlite_version(), parses it and compares it against minimumVersion. The result is cached in a
 * volatile field. requireSupportedRuntime reads that cached result and passes an unsafe one to
 * ProjectDbFailure.fail with recovery steps. Exceptions raised while probing are caught and become
 * an unsafe check carrying the failure text.
 */
package com.quameren.desktop.datastore

import io.github.oshai.kotlinlogging.KotlinLogging
import java.sql.Connection
import java.sql.DriverManager

internal object SqliteRuntimeVerifier {

    private val logger = KotlinLogging.logger {}

    @JvmField
    val minimumVersion: SqliteRuntimeVersion = SqliteRuntimeVersion(major = 3, minor = 51, patch = 3)

    /**
     * Written only inside the synchronized block; volatile lets the unlocked fast path see a fully
     * built result.
     */
    @Volatile
    private var cachedCheck: DatastoreRuntimeCheck? = null

    fun getRuntimeCheck(): DatastoreRuntimeCheck {
        // This fast path takes no lock once any result exists.
        cachedCheck?.let { cached -> return cached }

        return synchronized(this) {
            // Rechecked under the lock so that threads racing past the fast path probe only once.
            // A failed probe is cached too and is not retried.
            cachedCheck ?: probeRuntime().also { cachedCheck = it }
        }
    }

    /**
     * Returns normally for a safe runtime; otherwise it builds a message, falling back to
     * "unavailable" when no version was read.
     */
    fun requireSupportedRuntime() {
        val runtimeCheck = getRuntimeCheck()
        if (runtimeCheck.safe) {
            return
        }

        val reportedVersion = runtimeCheck.reportedVersion ?: "unavailable"
        val message = buildString {
            append("Project DB is disabled: the loaded SQLite runtime is ")
            append(reportedVersion)
            append(", which predates the WAL-reset corruption fix in ")
            append(minimumVersion)
            append(". Ipek will not open a project datastore on a runtime that can lose committed data.")
        }

        ProjectDbFailure.fail(
            kind = SqliteFailureKind.UNSAFE_SQLITE_RUNTIME,
            message = message,
            steps = listOf(
                "Reinstall or update Ipek so it ships org.xerial:sqlite-jdbc 3.53.2.1 or newer.",
                "If this is a development build, confirm no other sqlite-jdbc is on the classpath and that -Dorg.sqlite.lib.path is not pointing at an older native.",
                "Existing Project DB files are untouched and remain readable once the runtime is fixed.",
            ),
        )
    }

    private fun probeRuntime(): DatastoreRuntimeCheck {
        // Any exception from opening the connection, querying or parsing is turned into an unsafe
        // result below instead of propagating.
        val runtimeCheck = runCatching {
            openProbeConnection().use { connection ->
                val reportedVersion = querySingleString(connection, "SELECT sqlite_version()")
                // The driver version is looked up reflectively; it is optional diagnostic information.
                val driverVersion = runCatching {
                    // invoke(null) calls a static method. A non-String result becomes null through
                    // the safe cast, and reflection errors are absorbed by the inner runCatching.
                    Class.forName("org.sqlite.SQLiteJDBCLoader")
                        .getMethod("getVersion")
                        .invoke(null) as? String
                }
                    .getOrNull()
                val parsedVersion = SqliteRuntimeVersion.parse(reportedVersion)
                // Safe needs a parsed version at or above the minimum. For example, 3.51.3 passes
                // and 3.50.4 fails, while null or unparsable text always fails.
                DatastoreRuntimeCheck(
                    reportedVersion = reportedVersion,
                    parsedVersion = parsedVersion,
                    driverVersion = driverVersion,
                    safe = parsedVersion != null && parsedVersion.compareVersions(minimumVersion) >= 0,
                    failure = null,
                )
            }
        }.getOrElse { throwable ->
            logger.error(throwable) { probeFailureMessage() }
            DatastoreRuntimeCheck(
                reportedVersion = null,
                parsedVersion = null,
                driverVersion = null,
                safe = false,
                failure = throwable.message ?: throwable::class.simpleName,
            )
        }

        // Each probe result is logged once, at info when accepted and at error when rejected. A
        // probe that threw has also had its stack trace logged above.
        if (runtimeCheck.safe) {
            logger.info { runtimeCheck.describeAcceptance() }
        } else {
            logger.error { runtimeCheck.describeRejection() }
        }

        return runtimeCheck
    }

    private fun openProbeConnection(): Connection {
        // An in-memory database opens no project file; it only serves to run the version query.
        return DriverManager.getConnection("jdbc:sqlite::memory:")
    }

    private fun querySingleString(connection: Connection, sql: String): String? {
        // Returns the first column of the first row, or null when there are no rows. Both
        // statement and result set are closed by use.
        return connection.createStatement().use { statement ->
            statement.executeQuery(sql).use { resultSet ->
                if (resultSet.next()) resultSet.getString(1) else null
            }
        }
    }

    private fun DatastoreRuntimeCheck.describeAcceptance(): String {
        // No fallback is applied here because a safe result always has a reported version: parse
        // returns null for null input.
        val reportedVersionText = reportedVersion
        val driverVersionText = driverVersion ?: "unknown"
        return "SQLite runtime verified for Project DB; sqlite=$reportedVersionText, driver=$driverVersionText"
    }

    private fun DatastoreRuntimeCheck.describeRejection(): String {
        val safeReportedVersion = reportedVersion ?: "unavailable"
        val minimumVersionText = minimumVersion.toString()
        // A null failure means the probe ran but the version was too old or unparsable.
        val failureReason = failure ?: "version too old"
        return "SQLite runtime REJECTED for Project DB; sqlite=$safeReportedVersion, minimum=$minimumVersionText, failure=$failureReason"
    }

    private fun probeFailureMessage(): String = "Failed to probe the SQLite runtime version"
}
