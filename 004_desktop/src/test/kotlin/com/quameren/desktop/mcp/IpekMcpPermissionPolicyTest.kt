package com.quameren.desktop.mcp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class IpekMcpPermissionPolicyTest {
    private val noArguments = JsonObject(emptyMap())

    @Test
    fun `a permission switched off in the settings refuses its tool and names it`() {
        val store = IpekMcpSettingsStore(MapPreferenceStore())
        store.setAllPermissionsEnabled(true)
        assertTrue(IpekMcpPermissionPolicy.checkToolCall("run_workflow", noArguments, store.permissions()).allowed)

        store.setAllPermissionsEnabled(false)
        store.setPermissionEnabled(IpekMcpPermission.WORKFLOW_AUTHORING, true)
        val refused = IpekMcpPermissionPolicy.checkToolCall("run_workflow", noArguments, store.permissions())
        assertFalse(refused.allowed)
        assertEquals("permission_required", refused.errorCode)
        assertEquals(listOf(IpekMcpPermission.RUN_WORKFLOWS), refused.requiredPermissions)
        // Reading tools need no switch at all.
        assertTrue(IpekMcpPermissionPolicy.checkToolCall("get_current_project", noArguments, store.permissions()).allowed)
    }

    @Test
    fun `a Project DB write needs the write switch only when it applies`() {
        val store = IpekMcpSettingsStore(MapPreferenceStore())
        store.setAllPermissionsEnabled(false)
        store.setPermissionEnabled(IpekMcpPermission.PROJECT_FILE_IO, true)
        val permissions = store.permissions()
        val sql = buildJsonObject { put("sql", "DELETE FROM orders") }
        val preview = buildJsonObject {
            put("sql", "DELETE FROM orders")
            put("mode", "preview")
        }

        assertTrue(IpekMcpPermissionPolicy.checkToolCall("execute_project_datastore", preview, permissions).allowed)
        val apply = IpekMcpPermissionPolicy.checkToolCall("execute_project_datastore", sql, permissions)
        assertEquals(listOf(IpekMcpPermission.PROJECT_DATASTORE_WRITE), apply.requiredPermissions)
    }
}
