package com.quameren.desktop.dashboard

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** The checks a dashboard action passes before it may open a link, call a host or write. */
class ActionSafetyTest {
    private fun code(block: () -> Unit): String? = assertFailsWith<DashboardException> { block() }.code

    @Test
    fun `external links are normalized and refused without https, with credentials or toward this device`() {
        val url = ActionSafety.parseExternalUrl("https://Example.COM.:443/path?q=1", allowHttp = false)
        assertEquals("https://example.com/path?q=1", url.uri.toString())

        assertEquals("INVALID_EXTERNAL_URL", code { ActionSafety.parseExternalUrl("http://example.com/", allowHttp = false) })
        assertEquals("INVALID_EXTERNAL_URL", code { ActionSafety.parseExternalUrl("https://user:pw@example.com/", allowHttp = false) })
        assertEquals("INVALID_EXTERNAL_URL", code { ActionSafety.parseExternalUrl("https://example.com:0/", allowHttp = false) })
        assertEquals(
            "LOCAL_NETWORK_BLOCKED",
            code { ActionSafety.checkExternalTarget(ActionSafety.parseExternalUrl("https://localhost:8443/", allowHttp = false)) },
        )
        assertEquals(
            "LOCAL_NETWORK_BLOCKED",
            code { ActionSafety.checkExternalTarget(ActionSafety.parseExternalUrl("http://127.0.0.1:9/", allowHttp = true)) },
        )
    }

    @Test
    fun `an encoded ampersand in a link's query stays encoded, so the link keeps its meaning`() {
        val url = ActionSafety.parseExternalUrl("https://example.com/search?q=salt%26pepper&page=2", allowHttp = false)
        assertEquals("https://example.com/search?q=salt%26pepper&page=2", url.uri.toString())
    }

    @Test
    fun `capabilities the user has not granted are refused with their codes`() {
        val grants = CapabilityGrantSet(allowedWorkflows = setOf("nightly"), allowedHosts = setOf("api.example.com"))
        ActionSafety.requireWorkflowAllowed(grants, "nightly")
        ActionSafety.requireNetworkAllowed(grants, "api.example.com")
        assertEquals("WORKFLOW_NOT_ALLOWED", code { ActionSafety.requireWorkflowAllowed(grants, "weekly") })
        assertEquals("NETWORK_NOT_ALLOWED", code { ActionSafety.requireNetworkAllowed(grants, "other.example.com") })
        assertEquals("DATASTORE_WRITE_NOT_ALLOWED", code { ActionSafety.requireDatastoreWritesAllowed(grants) })
    }
}
