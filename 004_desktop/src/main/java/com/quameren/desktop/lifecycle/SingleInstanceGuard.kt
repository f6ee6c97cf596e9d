/*
 * Lets only one process per app-data directory act as primary, using an exclusive lock on
 * instance.lock. The lock holder binds a loopback server socket on an OS-chosen port and writes
 * the port, a random token and its pid to instance.properties. A later launch that cannot get the
 * lock reads that file and sends one-line OPEN or FOCUS requests carrying the token, and treats a
 * reply of "OK" as success. The primary's daemon listener checks the token, then passes arguments
 * to the handoff handler or queues them, and runs the focus handler or marks focus as pending
 * until handlers are set. close stops the listener, deletes the metadata only when it still holds
 * this token, and releases the lock last.
 */
package com.quameren.desktop.lifecycle

import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermission
import java.security.SecureRandom
import java.util.Base64
import java.util.Properties
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * Built only by acquire, after the lock, socket and metadata have all succeeded; the instance owns
 * all five resources and frees them in close.
 */
class SingleInstanceGuard private constructor(
    private val lockChannel: FileChannel,
    private val lock: FileLock,
    private val metadataFile: File,
    private val token: String,
    private val serverSocket: ServerSocket,
) : AutoCloseable {
    companion object {
        /**
         * A sentinel compared by identity (===) so the listener can tell "no focus handler yet"
         * from a real handler.
         */
        private val noOp: () -> Unit = {}

        /**
         * Returns Primary, FocusedExisting or Failed; each failure path closes whatever it had
         * opened before returning.
         */
        fun acquire(appDataDir: File, arguments: List<String>): OpenOutcome {
            val normalizedDirectory =
                try {
                    appDataDir.mkdirs()
                    // The result of mkdirs is ignored; the isDirectory check throws instead, and
                    // that exception is caught below. The canonical path lets two launches that
                    // name the same directory differently share one lock file.
                    appDataDir.canonicalFile.also { require(it.isDirectory) { "Ipek app-data path is not a directory." } }
                } catch (error: Exception) {
                    return OpenOutcome.Failed("Ipek could not prepare its app-data directory: ${error.message}")
                }
            val lockPath = File(normalizedDirectory, "instance.lock").toPath()
            val metadataFile = File(normalizedDirectory, "instance.properties")
            val channel =
                try {
                    FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
                } catch (error: Exception) {
                    return OpenOutcome.Failed("Ipek could not open its instance lock: ${error.message}")
                }
            // Sets owner-only read/write where POSIX permissions exist; a failure here is ignored
            // and does not stop startup.
            restrictPermissions(lockPath)
            val fileLock =
                try {
                    // tryLock returns null when another process holds the lock, and
                    // OverlappingFileLockException means this JVM already holds it; both lead to
                    // the secondary path.
                    channel.tryLock()
                } catch (_: OverlappingFileLockException) {
                    null
                } catch (error: Exception) {
                    channel.close()
                    return OpenOutcome.Failed("Ipek could not verify process ownership: ${error.message}")
                }
            // Example: arguments ["a","b"] open two OPEN connections, and all() stops at the first
            // failure, after which a plain FOCUS is tried. Empty arguments go straight to FOCUS.
            if (fileLock == null) {
                channel.close()
                // Relay every argument to the running instance; otherwise fall back to a plain focus request.
                val relaysAll =
                    arguments.isNotEmpty() &&
                        arguments.all { argument -> sendOpenRequest(metadataFile, argument) }
                val focused = relaysAll || requestFocus(metadataFile)
                return if (focused) {
                    OpenOutcome.FocusedExisting
                } else {
                    OpenOutcome.Failed("Ipek is already running, but its window could not be focused. Open the existing Ipek process or quit it before trying again.")
                }
            }
            val serverSocket =
                try {
                    // Port 0 lets the OS choose a free port; backlog 10; binding to loopback means
                    // only local processes can connect.
                    ServerSocket(0, 10, InetAddress.getLoopbackAddress())
                } catch (error: Exception) {
                    fileLock.release()
                    channel.close()
                    return OpenOutcome.Failed("Ipek could not create its private focus endpoint: ${error.message}")
                }
            // 32 random bytes encode to 43 URL-safe Base64 characters without padding, and contain
            // no spaces, so the token fits inside space-separated request lines.
            val tokenBytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val token = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes)
            return try {
                // The metadata is written only after the socket is bound, so the published port is
                // already accepting connections.
                writeMetadata(metadataFile, HandoffMetadata(serverSocket.localPort, token, ProcessHandle.current().pid()))
                OpenOutcome.Primary(SingleInstanceGuard(channel, fileLock, metadataFile, token, serverSocket))
            } catch (error: Exception) {
                serverSocket.close()
                fileLock.release()
                channel.close()
                OpenOutcome.Failed("Ipek could not publish its private focus endpoint: ${error.message}")
            }
        }

        /**
         * Opens one connection per argument. The argument is Base64-encoded so spaces or newlines
         * inside it cannot break the single-line protocol. Returns false for missing metadata, a
         * connect or read failure, or any reply other than OK.
         */
        private fun sendOpenRequest(metadataFile: File, argument: String): Boolean {
            val metadata = readMetadata(metadataFile)
            return metadata != null && runCatching {
                val encodedArgument = Base64.getUrlEncoder().withoutPadding().encodeToString(argument.toByteArray(StandardCharsets.UTF_8))
                val socket = Socket(InetAddress.getLoopbackAddress(), metadata.port)
                socket.use {
                    // A reply must arrive within 2 seconds, or the read throws and the result is
                    // false.
                    it.soTimeout = 2_000
                    val writer = BufferedWriter(OutputStreamWriter(it.getOutputStream(), StandardCharsets.UTF_8))
                    writer.write("OPEN ${metadata.token} $encodedArgument\n")
                    writer.flush()
                    BufferedReader(InputStreamReader(it.getInputStream(), StandardCharsets.UTF_8)).readLine() == "OK"
                }
            }.getOrDefault(false)
        }

        private fun requestFocus(metadataFile: File): Boolean {
            val metadata = readMetadata(metadataFile)
            return metadata != null && runCatching {
                val socket = Socket(InetAddress.getLoopbackAddress(), metadata.port)
                socket.use {
                    it.soTimeout = 2_000
                    val writer = BufferedWriter(OutputStreamWriter(it.getOutputStream(), StandardCharsets.UTF_8))
                    writer.write("FOCUS ${metadata.token}\n")
                    writer.flush()
                    BufferedReader(InputStreamReader(it.getInputStream(), StandardCharsets.UTF_8)).readLine() == "OK"
                }
            }.getOrDefault(false)
        }

        /**
         * TRUNCATE_EXISTING replaces any older content, so the file never mixes keys from two
         * writes.
         */
        private fun writeMetadata(file: File, metadata: HandoffMetadata) {
            val properties = Properties()
            properties.setProperty("port", metadata.port.toString())
            properties.setProperty("token", metadata.token)
            properties.setProperty("pid", metadata.pid.toString())
            Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE).use {
                properties.store(it, null)
            }
            restrictPermissions(file.toPath())
        }

        /**
         * Returns null when the file is missing, a key is absent, the port or pid is not numeric,
         * or the token is blank.
         */
        private fun readMetadata(file: File): HandoffMetadata? =
            runCatching {
                val properties = Properties()
                Files.newInputStream(file.toPath()).use { properties.load(it) }
                val port = properties.getProperty("port").toInt()
                val token = properties.getProperty("token")
                require(token.isNullOrBlank().not())
                HandoffMetadata(port, token, properties.getProperty("pid").toLong())
            }.getOrNull()

        private fun restrictPermissions(path: Path) {
            runCatching {
                Files.setPosixFilePermissions(path, setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE))
            }
        }
    }

    private data class HandoffMetadata(
        val port: Int,
        val token: String,
        val pid: Long,
    )

    private val logger = KotlinLogging.logger {}
    private val closed = AtomicBoolean(false)
    private val focusPending = AtomicBoolean(false)
    private val focusHandler = AtomicReference<() -> Unit>(noOp)
    private val handoffHandler = AtomicReference<((String) -> Unit)?>(null)
    /**
     * Holds arguments that arrive before a handoff handler is set, in arrival order.
     */
    private val pendingHandoffs = ConcurrentLinkedQueue<String>()
    /**
     * Starts during construction, so requests can come in before any handler is registered; this
     * is why the pending flag and queue exist. As a daemon it does not keep the JVM alive.
     */
    private val listenerThread = thread(
        name = "ipek-single-instance",
        isDaemon = true,
    ) { listen() }

    /**
     * The handler is stored before the pending flag is consumed. compareAndSet makes sure a focus
     * request received earlier runs at most once. Exceptions from the handler are swallowed.
     */
    fun setFocusHandler(handler: () -> Unit) {
        focusHandler.set(handler)
        if (focusPending.compareAndSet(true, false)) {
            runCatching(handler)
        }
    }

    /**
     * Drains arguments queued before registration into the new handler, one at a time; a handler
     * exception skips only that argument.
     */
    fun setHandoffHandler(handler: (String) -> Unit) {
        handoffHandler.set(handler)
        while (true) {
            val argument = pendingHandoffs.poll() ?: break
            runCatching { handler(argument) }
        }
    }

    /**
     * Serves one client at a time. When close shuts the socket, accept throws and the loop ends.
     */
    private fun listen() {
        while (!closed.get()) {
            val client =
                try {
                    serverSocket.accept()
                } catch (_: Exception) {
                    break
                }
            try {
                client.use { socket ->
                    socket.soTimeout = 2_000
                    val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
                    // A null result becomes an empty line, which matches no command and gets
                    // DENIED.
                    val line = LineReader.readLine(socket.getInputStream(), 4 * 1024) ?: ""
                    // The prefix includes the token and a trailing space, so a request with the
                    // wrong token falls through to DENIED.
                    val openPrefix = "OPEN $token "
                    if (line.startsWith(openPrefix)) {
                        val encodedArgument = line.removePrefix(openPrefix)
                        val argument = runCatching {
                            String(Base64.getUrlDecoder().decode(encodedArgument), StandardCharsets.UTF_8)
                        }.getOrNull()
                        // A failed decode gives null. Decoded text that is blank or longer than
                        // 700 characters is also refused.
                        if (argument.isNullOrBlank() || argument.length > 700) {
                            writer.write("DENIED\n")
                        } else {
                            val destination = handoffHandler.get()
                            if (destination == null) pendingHandoffs.add(argument) else runCatching { destination(argument) }
                            val focus = focusHandler.get()
                            // A successful OPEN also brings the window forward, or leaves focus
                            // pending if no focus handler is set yet.
                            if (focus !== noOp) runCatching(focus) else focusPending.set(true)
                            writer.write("OK\n")
                        }
                    } else if (line == "FOCUS $token") {
                        val handler = focusHandler.get()
                        if (handler === noOp) focusPending.set(true) else runCatching(handler)
                        writer.write("OK\n")
                    } else {
                        writer.write("DENIED\n")
                    }
                    writer.flush()
                }
            } catch (error: Exception) {
                logger.debug(error) { "Rejected an invalid single-instance handoff request" }
            }
        }
    }

    override fun close() {
        // Makes close idempotent, so only the first call releases resources.
        if (!closed.compareAndSet(false, true)) return
        // Closing the socket is what unblocks accept; join then waits at most one second for the
        // listener to exit.
        runCatching { serverSocket.close() }
        runCatching { listenerThread.join(1_000) }
        // Only remove the endpoint owned by this process.
        runCatching {
            if (readMetadata(metadataFile)?.token == token) {
                Files.deleteIfExists(metadataFile.toPath())
            }
        }
        // The lock is released only after the endpoint file is handled, so a new primary cannot
        // take over while this process's metadata is still being removed.
        runCatching { lock.release() }
        runCatching { lockChannel.close() }
    }
}
