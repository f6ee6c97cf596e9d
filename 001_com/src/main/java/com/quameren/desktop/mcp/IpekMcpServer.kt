/*
 * Runs an embedded Netty HTTP server with a single /mcp endpoint, controlled through the
 * IpekMcpServerHandle start and stop contract. start builds the engine with routes from
 * installIpekMcpRoutes. Each request first passes a security check and then a protocol-version
 * check. Only POST goes on to hand the raw body and session header to the protocol handler, while
 * GET always ends in 405. The engine field is the only state, and it is non-null only while a
 * started server is held.
 */
package com.quameren.desktop.mcp

import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing

class IpekMcpServer(
    private val configuration: IpekMcpConfiguration,
    private val protocolHandler: IpekMcpProtocolHandler,
) : IpekMcpServerHandle {
    private val logger = KotlinLogging.logger {}
    /**
     * Null until start succeeds and again after stop. start checks it so a second server is not
     * launched on the same port.
     */
    private var engine: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? = null

    override fun start() {
        if (!configuration.enabled) {
            logger.info { "Ipek MCP server disabled; not starting" }
            return
        }
        if (engine != null) return
        // wait = false returns at once instead of blocking the caller's thread for the server's
        // lifetime.
        engine =
            embeddedServer(Netty, port = configuration.port, host = configuration.host) {
                installIpekMcpRoutes(configuration, protocolHandler::handle)
            }.also { it.start(wait = false) }
        logger.info {
            "Ipek MCP server started on ${configuration.host}:${configuration.port}"
        }
    }

    override fun stop() {
        // Gives in-flight requests 500 ms of grace and forces shutdown after 2000 ms. If the
        // server was never started or is disabled, this does nothing.
        engine?.stop(500, 2_000)
        // Clearing the field lets a later start create a fresh engine.
        engine = null
    }
}

internal fun Application.installIpekMcpRoutes(
    config: IpekMcpConfiguration,
    handleProtocolRequest: suspend (body: String, sessionId: String?) -> IpekMcpProtocolResponse?,
) {
    // One security instance is built per install and shared by both routes.
    val security = IpekMcpSecurity(config)

    routing {
        get("/mcp") {
            val decision = security.validate(
                IpekMcpRequestSecurity(
                    hostHeader = call.request.header(HttpHeaders.Host),
                    originHeader = call.request.header(HttpHeaders.Origin),
                    authorizationHeader = call.request.header(HttpHeaders.Authorization),
                ),
            )
            // A rejected request gets the decision's reason and status code as they are, and the
            // version check below is skipped.
            if (!decision.allowed) {
                call.respondText(
                    text = decision.reason,
                    contentType = ContentType.Text.Plain,
                    status = HttpStatusCode.fromValue(decision.statusCode),
                )
                return@get
            }

            val protocolVersion = call.request.header("MCP-Protocol-Version")
            // A missing version header is accepted, and only a present but unsupported value is
            // rejected.
            if (protocolVersion != null && !IpekMcpProtocolHandler.isSupportedProtocolVersion(protocolVersion)) {
                call.respondText(
                    text = "unsupported_protocol_version",
                    contentType = ContentType.Text.Plain,
                    status = HttpStatusCode.BadRequest,
                )
                return@get
            }

            // The Allow header is set before respondText sends the response, and it names POST as
            // the only usable method.
            call.response.header(HttpHeaders.Allow, HttpMethod.Post.value)
            call.respondText(
                text = "streaming_not_supported",
                contentType = ContentType.Text.Plain,
                status = HttpStatusCode.MethodNotAllowed,
            )
        }

        post("/mcp") {
            val decision = security.validate(
                IpekMcpRequestSecurity(
                    hostHeader = call.request.header(HttpHeaders.Host),
                    originHeader = call.request.header(HttpHeaders.Origin),
                    authorizationHeader = call.request.header(HttpHeaders.Authorization),
                ),
            )
            if (!decision.allowed) {
                call.respondText(
                    text = decision.reason,
                    contentType = ContentType.Text.Plain,
                    status = HttpStatusCode.fromValue(decision.statusCode),
                )
                return@post
            }

            val protocolVersion = call.request.header("MCP-Protocol-Version")
            if (protocolVersion != null && !IpekMcpProtocolHandler.isSupportedProtocolVersion(protocolVersion)) {
                call.respondText(
                    text = "unsupported_protocol_version",
                    contentType = ContentType.Text.Plain,
                    status = HttpStatusCode.BadRequest,
                )
                return@post
            }

            // The body is read only after both checks pass, so rejected requests are answered
            // without consuming it.
            val body = call.receiveText()
            val sessionId = call.request.header("Mcp-Session-Id")
            val response = handleProtocolRequest(body, sessionId)
            // A null result from the handler becomes 202 Accepted with an empty body.
            if (response == null) {
                call.respondText(
                    text = "",
                    contentType = ContentType.Text.Plain,
                    status = HttpStatusCode.Accepted,
                )
            } else {
                // The session header is added only when the handler returns one. It must come
                // before respondText, because headers can't change once the response is sent.
                response.sessionId?.let { responseSessionId ->
                    call.response.header("Mcp-Session-Id", responseSessionId)
                }
                call.respondText(
                    text = response.body,
                    contentType = ContentType.Application.Json,
                    status = HttpStatusCode.fromValue(response.statusCode),
                )
            }
        }
    }
}
