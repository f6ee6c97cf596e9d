package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DashboardView
import com.quameren.dashboard.sdk.RenderContext
import com.quameren.dashboard.sdk.RenderMetadata
import com.quameren.dashboard.sdk.ViewState
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.html.FlowContent
import kotlinx.html.div

class DashboardRenderServerTest {
    private class GreetingView : DashboardView() {
        override fun FlowContent.render(ctx: RenderContext, state: ViewState): RenderMetadata {
            div("panel") { +"Hello from page ${state.page}" }
            return ctx.dataAsOf(null)
        }
    }

    private val server = DashboardRenderServer(
        DashboardRouteDependencies(
            pages = listOf("overview", "details"),
            render = { state -> DashboardRenderer().render(GreetingView(), state) },
        ),
    )
    private val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build()

    @AfterTest
    fun stop() = server.stop()

    private fun get(url: String): HttpResponse<String> =
        client.send(HttpRequest.newBuilder(URI(url)).GET().build(), HttpResponse.BodyHandlers.ofString())

    @Test
    fun `the view route serves the rendered page for the session token and refuses another token`() {
        val session = server.ensureEndpoint()
        val base = session.buildUrl()
        assertTrue(base.startsWith("http://127.0.0.1:"))

        val page = get(base + "view/details")
        assertEquals(200, page.statusCode())
        assertTrue("Hello from page details" in page.body())
        assertTrue(page.headers().firstValue("Content-Security-Policy").isPresent)

        val wrong = get(base.replace(session.sessionToken, "not-the-session-token") + "view/details")
        assertNotEquals(200, wrong.statusCode())
        assertFalse("Hello from page" in wrong.body())
    }

    @Test
    fun `an undeclared page gets the explanation page and the bare view route redirects to the first page`() {
        val base = server.ensureEndpoint().buildUrl()

        val unknown = get(base + "view/missing")
        assertTrue("This dashboard does not declare that page." in unknown.body())
        assertFalse("Hello from page" in unknown.body())

        val bare = get(base + "view")
        assertEquals(307, bare.statusCode())
        assertEquals("view/overview", bare.headers().firstValue("Location").orElse(""))
    }

    @Test
    fun `a confirmed action of a data dashboard returns straight to its app route`() {
        val data = object : DashboardDataSource {
            override val descriptor = DashboardDataDescriptor("Orders", listOf("overview"), "hash", false, false, emptyList(), "app", true)
            override suspend fun fetchPage(): DashboardBundle? = null
            override fun findPage(page: String): DashboardBundle? = null
            override fun findHref(href: String): String? = null
            override fun findAssetUrl(name: String): String? = null
        }
        val dataServer = DashboardRenderServer(DashboardRouteDependencies(pages = listOf("overview"), render = { error("not a page dashboard") }, data = data))
        try {
            val confirm = HttpRequest.newBuilder(URI(dataServer.ensureEndpoint().buildUrl() + "action/ship"))
                .POST(HttpRequest.BodyPublishers.ofString("_ipek_intent_token=t")).build()
            val answer = client.send(confirm, HttpResponse.BodyHandlers.ofString())
            assertEquals(303, answer.statusCode())
            assertEquals("../app/overview", answer.headers().firstValue("Location").orElse(""))
        } finally {
            dataServer.stop()
        }
    }
}
