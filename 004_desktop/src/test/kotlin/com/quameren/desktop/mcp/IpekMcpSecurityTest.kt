package com.quameren.desktop.mcp

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class IpekMcpSecurityTest {
    private fun enabledStore() = IpekMcpSettingsStore(MapPreferenceStore()).also { it.setEnabled(true) }

    private fun IpekMcpSecurity.check(host: String?, authorization: String?, origin: String? = null) =
        validate(IpekMcpRequestSecurity(hostHeader = host, originHeader = origin, authorizationHeader = authorization))

    @Test
    fun `only a loopback request carrying the stored bearer token is let through`() {
        val config = enabledStore().load()
        val security = IpekMcpSecurity(config)
        val host = "127.0.0.1:${config.port}"

        assertTrue(security.check(host, "Bearer ${config.token}").allowed)
        assertTrue(security.check("localhost:${config.port}", "bearer ${config.token}", origin = "http://localhost:${config.port}").allowed)

        assertEquals(401 to "invalid_token", security.check(host, null).let { it.statusCode to it.reason })
        assertEquals(401, security.check(host, "Bearer wrong-${config.token}").statusCode)
        assertEquals(401, security.check(host, "Basic ${config.token}").statusCode)
        // Host and Origin are checked before the token, so a rebound name is refused even with it.
        assertEquals(403 to "invalid_host", security.check("evil.example:${config.port}", "Bearer ${config.token}").let { it.statusCode to it.reason })
        assertEquals(403, security.check("127.0.0.1:${config.port + 1}", "Bearer ${config.token}").statusCode)
        assertEquals(
            403 to "invalid_origin",
            security.check(host, "Bearer ${config.token}", origin = "https://evil.example").let { it.statusCode to it.reason },
        )
    }

    @Test
    fun `a regenerated token replaces the old one and a disabled server answers 404`() {
        val store = enabledStore()
        val before = store.load()
        store.regenerateToken()
        val after = store.load()
        val host = "127.0.0.1:${after.port}"

        assertEquals(401, IpekMcpSecurity(after).check(host, "Bearer ${before.token}").statusCode)
        assertTrue(IpekMcpSecurity(after).check(host, "Bearer ${after.token}").allowed)

        store.setEnabled(false)
        assertEquals(404, IpekMcpSecurity(store.load()).check(host, "Bearer ${after.token}").statusCode)
    }
}
