package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.persistence.OccurrenceState
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunStatus
import java.sql.SQLException
import java.time.zone.ZoneRulesException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AutomationFailureClassifierTest {
    @Test
    fun `stored outcomes, lock contention and zone failures are classified`() {
        assertEquals(CoordinatedRunStatus.PARTIAL_SUCCESS, parseOutcome("PARTIAL_SUCCESS"))
        // Unknown or differently cased outcomes count as failures.
        assertEquals(CoordinatedRunStatus.FAILED, parseOutcome("succeeded"))

        val busy = IllegalStateException("write failed", SQLException("[SQLITE_BUSY] The database file is locked"))
        assertTrue(busy.isSqliteBusy())
        assertFalse(IllegalStateException("disk full").isSqliteBusy())

        assertEquals("TIMEZONE_OR_RULE_UNSUPPORTED", reconciliationFailureCode(ZoneRulesException("Unknown time-zone")))
        assertEquals("AUTOMATION_RECONCILIATION_FAILED", reconciliationFailureCode(IllegalStateException()))
        assertNotNull(latestZoneVersion("Europe/Berlin"))
        assertNull(latestZoneVersion("Mars/Olympus"))
    }

    @Test
    fun `catch-up reasons follow the planned action`() {
        assertEquals("MISSED_DURING_RECOVERY", OccurrenceState.MISSED.catchUpReason("DEVICE_PAUSED"))
        assertEquals("CATCH_UP_COALESCED", OccurrenceState.COALESCED.catchUpReason("DEVICE_PAUSED"))
        assertEquals("DEVICE_PAUSED", OccurrenceState.PAUSED.catchUpReason("DEVICE_PAUSED"))
        assertNull(OccurrenceState.DUE.catchUpReason("DEVICE_PAUSED"))
    }
}
