package com.quameren.desktop.mcp

import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine

class IpekMcpServer(
    private val configuration: IpekMcpConfiguration,
    private val protocolHandler: IpekMcpProtocolHandler,
) : IpekMcpServerHandle {
    private val logger = KotlinLogging.logger {}
    private var engine: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? = null

    override fun start() {
        if (!configuration.enabled) {
            logger.info { "Ipek MCP server disabled; not starting" }
            return
        }
        // A non-null engine means the server is already running, so repeated start calls do
        // nothing.
        if (engine != null) return
        // wait = false lets start return instead of blocking the calling thread.
        engine =
            embeddedServer(Netty, port = configuration.port, host = configuration.host) {
                installIpekMcpRoutes(configuration, protocolHandler::handle)
            }.also { it.start(wait = false) }
        logger.info {
            "Ipek MCP server started on ${configuration.host}:${configuration.port}"
        }
    }

    override fun stop() {
        // Waits 500 ms grace and at most 2 s for shutdown; clearing engine lets start run again.
        engine?.stop(500, 2_000)
        engine = null
    }
}
