/*
 * Starts a Netty server bound to the loopback address on first request and returns the same port
 * and session token until stopped. ensureEndpoint creates the token, starts the engine without
 * blocking, reads back the bound port and stores both server and session. stop shuts the server
 * down and clears both, so the next call starts a new server with a new token. Both methods
 * synchronize on the instance, so concurrent callers never start two servers.
 */
package com.quameren.desktop.dashboard

import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking

class DashboardRenderServer(
    private val config: DashboardRouteDependencies,
) {
    private val logger = KotlinLogging.logger {}
    private var server: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? = null
    private var endpoint: DashboardServerSession? = null

    @Synchronized
    fun ensureEndpoint(): DashboardServerSession {
        endpoint?.let { return it }
        val token = generateToken()
        // Passed to install as a getter because the real port is known only after start; it reads
        // 0 until it is set below.
        val boundPort = AtomicInteger(0)
        // Port 0 lets the OS choose a free port; the actual one is read back after start.
        val server = embeddedServer(Netty, port = 0, host = "127.0.0.1") {
            install(
                boundPort = boundPort::get,
                sessionToken = token,
                deps = config,
            )
        }.start(wait = false)

        val port = runBlocking {
            // single() throws unless exactly one connector was resolved.
            server.engine.resolvedConnectors().single().port
        }
        boundPort.set(port)

        val session = DashboardServerSession(port = port, sessionToken = token)
        this.server = server
        this.endpoint = session

        logger.info { "Dashboard render server started on 127.0.0.1:$port" }
        return session
    }

    @Synchronized
    fun stop() {
        // Waits up to 500 ms for in-flight calls and 2000 ms in total; does nothing if no server
        // is running.
        server?.stop(gracePeriodMillis = 500, timeoutMillis = 2000)
        server = null
        endpoint = null
    }

    // Random 32-byte token, URL-safe Base64 without padding.
    private fun generateToken(): String {
        val bytes = ByteArray(32)
        secureRandom.nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private companion object {
        private val secureRandom = SecureRandom()
    }
}
