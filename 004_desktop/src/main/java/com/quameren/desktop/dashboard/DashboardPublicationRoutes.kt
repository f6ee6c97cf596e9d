package com.quameren.desktop.dashboard

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

// The publication and asset routes of another piece of DashboardRoutes. The render server serves
// these paths under /d/{token}/ through DashboardRouteDependencies.publicationShell, publicationFile
// and the bundled assets; this variant's own dependency types (DashboardDependencies, CspNonce, PublicationCsp,
// CssSanitizer, ServedAsset) are named by no other file.
/**
 * Registers the publication and asset routes of the read-only loopback
 * dashboard, backed by [dependencies].
 */
fun Route.dashboardRoutes(dependencies: DashboardDependencies) {
  get("/publication/{nonce}/{path...}") {
    val nonce = call.parameters["nonce"] ?: ""
    // Catch-all segments are rejoined with "/" to rebuild the relative path.
    val path = call.parameters.getAll("path")?.joinToString("/") ?: ""
    // A fresh nonce per request ties the rendered page's inline content to the policy header sent
    // with it.
    val cspNonce = CspNonce.generate()
    // A page is rendered only when both nonce and path match their patterns; otherwise the request
    // falls through to the asset lookup.
    val page = if (publicationNoncePattern.matches(nonce) && publicationPathPattern.matches(path)) {
      dependencies.renderPublication(nonce, path, cspNonce, publicationQuery(call.request.queryParameters))
    } else {
      null
    }
    if (page != null) {
      call.response.header("Content-Security-Policy", PublicationCsp.withNonce(cspNonce))
      call.respondText(page, ContentType.Text.Html, HttpStatusCode.OK)
      return@get
    }
    // Asset lookup checks only the nonce format here, so a path that fails the page pattern can
    // still resolve to an asset.
    val asset = if (publicationNoncePattern.matches(nonce)) dependencies.publicationAsset(nonce, path) else null
    if (asset == null) {
      call.respondText("publication_not_found", ContentType.Text.Plain, HttpStatusCode.NotFound)
      return@get
    }
    // Assets without their own policy get a locked-down default; framing is always denied.
    call.response.header(
      "Content-Security-Policy",
      (asset.contentSecurityPolicy
        ?: "default-src 'none'; script-src 'self'; style-src 'self'; font-src 'self'; img-src 'self'; connect-src 'none'; form-action 'self'; object-src 'none'; frame-src 'none'; base-uri 'none'") +
        "; frame-ancestors 'none'"
    )
    call.respondBytes(asset.bytes, asset.contentType, HttpStatusCode.OK)
  }
  get("/assets/{name}") {
    val name = call.parameters["name"] ?: ""
    // The authored stylesheet is only served when it passes the CSS check.
    val asset = if (name == "dashboard-authored.css") {
      dependencies.authoredStylesheet()
        ?.takeIf { CssSanitizer.check(it).accepted }
        ?.let { ServedAsset(it.toByteArray(Charsets.UTF_8), ContentType.Text.CSS) }
    } else {
      bundledAsset(name)
    }
    if (asset == null) {
      call.respondText("asset_not_found", ContentType.Text.Plain, HttpStatusCode.NotFound)
      return@get
    }
    call.respondBytes(asset.bytes, asset.contentType, HttpStatusCode.OK)
  }
}
