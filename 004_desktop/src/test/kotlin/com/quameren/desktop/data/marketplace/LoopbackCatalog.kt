package com.quameren.desktop.data.marketplace

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Test fixture: serves [files] over HTTPS on loopback with a fresh self-signed certificate (made
 * the default SSL context while open) and signs the catalog index with a key of its own.
 */
class LoopbackCatalog(private val workDir: File) : AutoCloseable {
    val files = ConcurrentHashMap<String, ByteArray>()
    val requests = AtomicInteger()
    private val keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    val publicKey: String = Base64.getEncoder().encodeToString(keyPair.public.encoded)
    private val previousContext: SSLContext = SSLContext.getDefault()
    private val server: HttpsServer = start()
    val baseUrl = "https://127.0.0.1:${server.address.port}"

    private fun start(): HttpsServer {
        workDir.mkdirs()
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
        SSLContext.setDefault(context)
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            createContext("/") { exchange ->
                requests.incrementAndGet()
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

    fun publish(index: String) {
        val bytes = index.toByteArray()
        files["catalog/index.json"] = bytes
        files["catalog/index.json.sig"] = Base64.getEncoder().encodeToString(
            Signature.getInstance("Ed25519").apply { initSign(keyPair.private); update(bytes) }.sign()
        ).toByteArray()
    }

    fun cache(root: File): CatalogCache =
        CatalogCache(baseUrl, SignatureVerifier(listOf(publicKey)), root, HttpCatalogFetcher())

    override fun close() {
        server.stop(0)
        SSLContext.setDefault(previousContext)
    }
}
