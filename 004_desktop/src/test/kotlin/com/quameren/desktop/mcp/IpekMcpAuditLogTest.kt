package com.quameren.desktop.mcp

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class IpekMcpAuditLogTest {
    @Test
    fun `mutating calls are kept newest first, capped, and survive a restart through the settings store`() {
        val prefs = MapPreferenceStore()
        var now = 1_000L
        var id = 0
        val log = IpekMcpAuditLog(prefs, maxEntries = 3, clock = { now++ }, idFactory = { "e${id++}" })
        repeat(4) { index ->
            log.record("apply_workflow_patch", "wf-$index", null, destructive = index == 3, ok = index != 1, errorCode = null, message = "call $index")
        }
        assertEquals(listOf("e3", "e2", "e1"), log.entries().map { it.id })
        assertTrue(log.entries().first().destructive)
        assertEquals(listOf("wf-3", "wf-2", "wf-1"), log.entriesFlow.value.map { it.workflowId })

        val reloaded = IpekMcpAuditLog(prefs, maxEntries = 3)
        assertEquals(log.entries(), reloaded.entries())

        reloaded.clear()
        assertEquals(emptyList(), IpekMcpAuditLog(prefs).entries())
    }

    @Test
    fun `unreadable stored entries give an empty trail`() {
        val prefs = MapPreferenceStore()
        prefs.putString(IpekMcpAuditLog.Keys.AuditEntries, "{not json")
        assertEquals(emptyList(), IpekMcpAuditLog(prefs).entries())
    }
}
