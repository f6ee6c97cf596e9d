package com.quameren.desktop.dashboard

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Every render-server request passes the Host, Origin, Sec-Fetch-Site and session-token checks. */
class RequestSecurityCheckerTest {
    private val checker = RequestSecurityChecker(port = 43111, sessionToken = "tok-123")

    private fun check(host: String?, origin: String? = null, fetchSite: String? = null, token: String? = "tok-123") =
        checker.check(RequestContext(host = host, origin = origin, fetchSite = fetchSite, token = token))

    @Test
    fun `a loopback request with the session token passes`() {
        assertTrue(check("127.0.0.1:43111").allowed)
        assertTrue(check("localhost:43111", origin = "http://localhost:43111", fetchSite = "same-origin").allowed)
        assertTrue(check("[::1]:43111").allowed)
    }

    @Test
    fun `foreign hosts, origins, cross-site fetches and wrong tokens are refused with 403`() {
        val rebinding = check("evil.example:43111")
        assertEquals(false, rebinding.allowed)
        assertEquals(403, rebinding.statusCode)
        assertEquals("invalid_host", rebinding.reason)
        assertEquals("invalid_host", check("127.0.0.1").reason)
        assertEquals("invalid_host", check("127.0.0.1:43112").reason)
        assertEquals("invalid_origin", check("127.0.0.1:43111", origin = "http://evil.example:43111").reason)
        assertEquals("invalid_origin", check("127.0.0.1:43111", origin = "https://127.0.0.1:43111").reason)
        assertEquals("cross_site_request", check("127.0.0.1:43111", fetchSite = "cross-site").reason)
        assertEquals("invalid_session", check("127.0.0.1:43111", token = "tok-124").reason)
        assertEquals("invalid_session", check("127.0.0.1:43111", token = "").reason)
        assertEquals("invalid_session", check("127.0.0.1:43111", token = null).reason)
    }
}
