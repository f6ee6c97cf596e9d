/*
 * Brings an Automation SQLite database from its recorded version up to version 2, one step at a
 * time. The object keeps no state of its own. The caller's driver is used for the version read,
 * the schema changes and the transactions, so migrate must be given the same driver the database
 * will later be opened with.
 */
package com.quameren.desktop.automation

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Versioned SQLite migrations for the Automation database. Each version is applied in its own
 * transaction and recorded in `PRAGMA user_version`; the current schema version is 2.
 */
internal object AutomationDatabaseMigrator {
    fun migrate(driver: SqlDriver) {
        // Reads the stored version; a query with no row or a null value counts as 0, which makes a
        // fresh file run every step.
        val current = driver.executeQuery(null, "PRAGMA user_version", { cursor: SqlCursor ->
            QueryResult.Value(if (cursor.next().value) cursor.getLong(0)?.toInt() ?: 0 else 0)
        }, 0).value
        // Refuses a version newer than the highest step this object knows rather than open a
        // schema it cannot describe.
        if (current > 2) {
            throw IllegalArgumentException(
                "Automation data was created by a newer Ipek version (" + current + "). Update Ipek to continue.",
            )
        }
        // For example, version 0 runs steps 1 and 2, version 1 runs only step 2, and version 2
        // gives an empty range, so nothing runs.
        for (version in current + 1..2) {
            try {
                // If a later step fails, the steps already committed stay applied.
                MigrationTransacter(driver).transaction {
                    when (version) {
                        1 -> AutomationDatabase.Schema.create(driver)
                        2 -> {
                            driver.execute(
                                null,
                                """CREATE TABLE IF NOT EXISTS AutomationNotificationDelivery (
                                    notificationKey TEXT PRIMARY KEY NOT NULL,
                                    projectId TEXT NOT NULL,
                                    scheduleId TEXT NOT NULL,
                                    reasonCode TEXT NOT NULL,
                                    lastDeliveredAt INTEGER NOT NULL,
                                    suppressedCount INTEGER NOT NULL,
                                    updatedAt INTEGER NOT NULL
                                )""",
                                0,
                            )
                            driver.execute(
                                null,
                                "CREATE INDEX IF NOT EXISTS idx_notification_schedule ON AutomationNotificationDelivery(projectId, scheduleId)",
                                0,
                            )
                        }
                        else -> throw IllegalStateException(
                            "No automation database migration registered for version $version",
                        )
                    }
                    // The version is written inside the same transaction as its step. A
                    // rolled-back step therefore leaves the old number, and the next call retries
                    // that step.
                    driver.execute(null, "PRAGMA user_version = $version", 0)
                }
            } catch (failure: Throwable) {
                // Any failure, including the unknown-version branch above, surfaces as one
                // IllegalStateException with the cause attached.
                throw IllegalStateException(
                    "Automation database migration failed and was rolled back.",
                    failure,
                )
            }
        }
    }

    /**
     * TransacterImpl is abstract, so this empty subclass exists only to use its transaction
     * function over the raw driver.
     */
    private class MigrationTransacter(driver: SqlDriver) : TransacterImpl(driver)
}
