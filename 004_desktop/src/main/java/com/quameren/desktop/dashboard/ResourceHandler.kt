/*
 * Serves a named asset for a dashboard page. base.css and ipek-view.js are built from fixed
 * in-memory strings. view.js and authored.css are looked up by the page id in query parameter a.
 * An unknown name, or a lookup that finds nothing, gets a 410 Gone JSON body asking the viewer to
 * reload. Otherwise the bytes are sent with status 200 and the asset's content type.
 */
package com.quameren.desktop.dashboard

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

class ResourceHandler(
    private val dependencies: DashboardRouteDependencies,
) {
    suspend fun runHandler(routingContext: RoutingContext) {
        val call = routingContext.call
        val assetName = call.parameters["name"].orEmpty()
        val pageId = call.request.queryParameters["a"].orEmpty()
        val pageSource = dependencies.data
        // The first two names ignore the page id, so they resolve even when no data source is set.
        val resolved: DashboardAsset? = when (assetName) {
            "base.css" -> {
                DashboardAsset(
                    InteractiveHtmlRenderer.fontFaceCss.toByteArray(Charsets.UTF_8),
                    ContentType.Text.CSS,
                )
            }

            "ipek-view.js" -> {
                DashboardAsset(
                    DashboardPage.viewScript.toByteArray(Charsets.UTF_8),
                    ContentType.Text.JavaScript,
                )
            }

            "view.js" -> {
                // A null data source and a page id with no entry both give null, which leads to
                // the 410 below.
                val href = pageSource?.findHref(pageId)

                if (href == null) {
                    null
                } else {
                    DashboardAsset(
                        href.toByteArray(Charsets.UTF_8),
                        ContentType.Text.JavaScript,
                    )
                }
            }

            "authored.css" -> {
                val assetUrl = pageSource?.findAssetUrl(pageId)

                if (assetUrl == null) {
                    null
                } else {
                    DashboardAsset(
                        assetUrl.toByteArray(Charsets.UTF_8),
                        ContentType.Text.CSS,
                    )
                }
            }

            else -> {
                null
            }
        }

        // Returning here stops a second response from being sent.
        if (resolved == null) {
            call.respondText(
                "{\"message\":\"This dashboard was updated. Reload.\"}",
                contentType = ContentType.Application.Json,
                status = HttpStatusCode.Gone,
            )
            return
        }

        call.respondBytes(resolved.bytes, resolved.contentType, HttpStatusCode.OK)
    }
}
