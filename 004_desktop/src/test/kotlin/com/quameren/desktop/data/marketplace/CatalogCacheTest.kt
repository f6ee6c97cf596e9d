package com.quameren.desktop.data.marketplace

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/** The catalog is read over HTTPS from a loopback server whose index is signed with a test key. */
class CatalogCacheTest {
    private val workDir: File = Files.createTempDirectory("ipek-catalog").toFile()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val publicKey = Base64.getEncoder().encodeToString(keyPair.public.encoded)
    private val previousContext: SSLContext = SSLContext.getDefault()
    private val server: HttpsServer = startServer()
    private val baseUrl = "https://127.0.0.1:${server.address.port}"

    @AfterTest
    fun tearDown() {
        server.stop(0)
        SSLContext.setDefault(previousContext)
        workDir.deleteRecursively()
    }

    private fun startServer(): HttpsServer {
        val storeFile = File(workDir, "stub.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-keyalg", "EC", "-alias", "stub", "-dname", "CN=localhost",
            "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", storeFile.path, "-storepass", "changeit", "-keypass", "changeit",
        ).redirectErrorStream(true).start()
        process.inputStream.readAllBytes()
        check(process.waitFor() == 0) { "keytool failed" }
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            storeFile.inputStream().use { load(it, "changeit".toCharArray()) }
        }
        val context = SSLContext.getInstance("TLS")
        context.init(
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore, "changeit".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore) }.trustManagers,
            null,
        )
        // HttpCatalogFetcher builds its client with the default context, which now trusts this server.
        SSLContext.setDefault(context)
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext("/") { exchange ->
                val body = files[exchange.requestURI.path.trimStart('/')]
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.use { it.write(body) }
                }
                exchange.close()
            }
            start()
        }
    }

    private fun sign(bytes: ByteArray): String = Base64.getEncoder().encodeToString(
        Signature.getInstance("Ed25519").apply { initSign(keyPair.private); update(bytes) }.sign()
    )

    private fun publish(index: String) {
        files["catalog/index.json"] = index.toByteArray()
        files["catalog/index.json.sig"] = sign(index.toByteArray()).toByteArray()
    }

    private fun cache(root: File = workDir) =
        CatalogCache(baseUrl, SignatureVerifier(listOf(publicKey)), root, HttpCatalogFetcher())

    @Test
    fun `a signed index is read live, and files are checked against their sha256`() = runBlocking {
        val packageBytes = "worker package".toByteArray()
        files["workers/demo-1.ipek"] = packageBytes
        publish("""{"publishedAt":"2026-12-01","workers":[]}""")

        val state = cache().load()
        assertIs<CatalogState.Live>(state)
        assertEquals("2026-12-01", state.index.publishedAt)

        val good = CatalogFileRef("workers/demo-1.ipek", SignatureVerifier.sha256Hex(packageBytes))
        assertEquals("worker package", cache().fetchVerifiedFile(good)?.decodeToString())
        assertNull(cache().fetchVerifiedFile(good.copy(sha256 = "00".repeat(32))))
    }

    @Test
    fun `a tampered index is refused and the last verified copy is used`() = runBlocking {
        publish("""{"publishedAt":"first"}""")
        assertIs<CatalogState.Live>(cache().load())

        // Same signature, other bytes.
        files["catalog/index.json"] = """{"publishedAt":"tampered"}""".toByteArray()
        val state = cache().load()
        assertIs<CatalogState.Cached>(state)
        assertEquals("first", state.index.publishedAt)

        // With no verified copy on disk there is nothing to show.
        assertEquals(CatalogState.Unavailable, cache(File(workDir, "fresh")).load())
    }
}
