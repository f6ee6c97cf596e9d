package com.quameren.desktop.mcp

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class IpekMcpSettingsStoreTest {
    @Test
    fun `enabling stores a loopback port and a token that survive disable, revoke clears only the token`() {
        val prefs = MapPreferenceStore()
        val store = IpekMcpSettingsStore(prefs)
        assertNull(store.peek().port)

        store.setEnabled(true)
        val config = store.load()
        assertTrue(config.enabled)
        assertEquals("127.0.0.1", config.host)
        assertTrue(config.port in 49152..65535)
        assertEquals(43, config.token.length)
        assertEquals("http://127.0.0.1:${config.port}/mcp", store.peek().endpoint)

        store.setEnabled(false)
        assertEquals(config.port, store.load().port)
        assertEquals(config.token, store.load().token)

        store.revokeToken()
        assertFalse(store.peek().tokenPresent)
        store.setEnabled(true)
        assertNotEquals(config.token, store.load().token)
        assertEquals(config.port, store.load().port)
    }

    @Test
    fun `a stored host that is not loopback falls back to 127_0_0_1`() {
        val prefs = MapPreferenceStore()
        prefs.putString(IpekMcpSettingsStore.Keys.HOST, "0.0.0.0")
        assertEquals("127.0.0.1", IpekMcpSettingsStore(prefs).load().host)
        prefs.putString(IpekMcpSettingsStore.Keys.HOST, " [::1] ")
        assertEquals("::1", IpekMcpSettingsStore(prefs).load().host)
    }

    @Test
    fun `permission groups start at their defaults and follow the all switch`() {
        val store = IpekMcpSettingsStore(MapPreferenceStore())
        val defaults = store.permissions()
        assertTrue(defaults.runWorkflows)
        assertTrue(defaults.projectDatastoreWrite)
        assertTrue(defaults.dashboardPublishing)
        assertFalse(defaults.workflowDeletion)
        assertFalse(defaults.workerUninstall)
        // Permissions without a group are always on.
        assertTrue(defaults.workflowAuthoring)

        store.setAllPermissionsEnabled(true)
        assertTrue(store.permissions().workflowDeletion)

        // Turning one group off while all are on keeps every other group on.
        store.setGroupEnabled(IpekMcpPermissionGroup.RUN_AND_AUTOMATE, false)
        assertFalse(store.areAllPermissionsEnabled())
        assertFalse(store.permissions().runWorkflows)
        assertFalse(store.permissions().unattendedAutomation)
        assertTrue(store.permissions().workflowDeletion)
        assertTrue(store.permissions().projectDatastoreWrite)

        store.setAllPermissionsEnabled(false)
        IpekMcpPermissionGroup.entries.forEach { assertFalse(store.isGroupEnabled(it), it.name) }
        assertTrue(store.permissions().workflowAuthoring)

        store.setPermissionEnabled(IpekMcpPermission.PROJECT_DATASTORE_WRITE, true)
        assertTrue(store.isPermissionEnabled(IpekMcpPermission.PROJECT_DATASTORE_WRITE))
        assertFalse(store.isRunControlEnabled())
    }
}
