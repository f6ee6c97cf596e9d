package com.quameren.desktop.domain.marketplace

import com.quameren.desktop.data.marketplace.CatalogCache
import com.quameren.desktop.data.marketplace.CatalogState
import com.quameren.desktop.data.marketplace.HttpCatalogFetcher
import com.quameren.desktop.data.marketplace.SignatureVerifier
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageWorkerDependency
import com.quameren.desktop.workerplugins.WorkerJarBuilder
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.packages.addBuiltJarVersion
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceStore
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
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** Workers are installed from a signed catalog served over HTTPS on loopback. */
class PluginInstallerTest {
    private val workDir: File = Files.createTempDirectory("ipek-install").toFile()
    private val files = ConcurrentHashMap<String, ByteArray>()
    private val requests = AtomicInteger()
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

    private fun publish(index: String) {
        val bytes = index.toByteArray()
        files["catalog/index.json"] = bytes
        files["catalog/index.json.sig"] = Base64.getEncoder().encodeToString(
            Signature.getInstance("Ed25519").apply { initSign(keyPair.private); update(bytes) }.sign()
        ).toByteArray()
    }

    private fun manager(library: File) = WorkerPluginPackageManager(
        ioDispatcher = Dispatchers.IO,
        workerLibraryDir = library,
        provenanceStore = WorkerProvenanceStore(library, Dispatchers.IO),
        appVersion = "1.0.0",
    )

    private val source = """
        package run.ipek.echo

        import com.quameren.workerplugin.sdk.ExecutionContext
        import com.quameren.workerplugin.sdk.ExecutionResult
        import com.quameren.workerplugin.sdk.WorkerExecutor
        import com.quameren.workerplugin.sdk.annotations.StringParam
        import com.quameren.workerplugin.sdk.annotations.WorkerPlugin

        @WorkerPlugin(id = "run.ipek.echo", name = "Echo", description = "Echoes its text", category = "Text")
        class EchoWorker : WorkerExecutor {
            @StringParam(name = "Text", order = 1)
            var text: String = "hi"

            override suspend fun execute(context: ExecutionContext): ExecutionResult = ExecutionResult.Success(text)
        }
    """.trimIndent()

    /** A one-version worker package as the catalog would carry it. */
    private suspend fun packageBytes(): ByteArray {
        val jar = WorkerJarBuilder.build(
            File(workDir, "build"), source,
            mapOf(
                "WorkerPlugin-Class" to "run.ipek.echo.EchoWorker",
                "WorkerPlugin-Id" to "run.ipek.echo",
                "WorkerPlugin-Version" to "1.0.0",
                "WorkerPlugin-Name" to "Echo",
                "SDK-Version" to "3.4.0",
                "WorkerPlugin-UsesDatastore" to "false",
            ),
        )
        val authoring = manager(File(workDir, "authoring"))
        // Catalog ids can't be authored in place, so the package is made under a local id and its
        // manifest then carries the catalog id, as a published package does.
        authoring.addBuiltJarVersion(jar, "com.example.echo", 1, source, "first", "Echo", "// gradle", "log", "")
        val local = authoring.listPackages().single().packageFile
        val out = java.io.ByteArrayOutputStream()
        java.util.zip.ZipFile(local).use { zip ->
            java.util.zip.ZipOutputStream(out).use { target ->
                for (entry in zip.entries()) {
                    var bytes = zip.getInputStream(entry).use { it.readBytes() }
                    if (entry.name == "manifest.json") {
                        bytes = bytes.decodeToString().replace("com.example.echo", "run.ipek.echo").toByteArray()
                    }
                    target.putNextEntry(java.util.zip.ZipEntry(entry.name))
                    target.write(bytes)
                    target.closeEntry()
                }
            }
        }
        return out.toByteArray()
    }

    @Test
    fun `a catalog worker is downloaded, checked and merged into the library once`() = runBlocking {
        val bytes = packageBytes()
        files["workers/echo-1.ipek"] = bytes
        publish(
            """{"publishedAt":"today","workers":[{"pluginId":"run.ipek.echo","displayName":"Echo","latestVersion":1,
               "files":{"ipek":{"url":"workers/echo-1.ipek","sha256":"${SignatureVerifier.sha256Hex(bytes)}"}}},
              {"pluginId":"run.ipek.future","displayName":"Future","latestVersion":1,"minAppVersion":"99.0.0",
               "files":{"ipek":{"url":"workers/echo-1.ipek","sha256":"${SignatureVerifier.sha256Hex(bytes)}"}}}]}"""
        )
        val cache = CatalogCache(baseUrl, SignatureVerifier(listOf(publicKey)), workDir, HttpCatalogFetcher())
        val index = assertIs<CatalogState.Live>(cache.load()).index
        val (echo, future) = index.workers
        val library = manager(File(workDir, "library"))
        val installer = PluginInstaller(cache, library, Dispatchers.IO, "1.0.0")

        assertEquals(PluginInstallResult.Installed("run.ipek.echo", 1, wasUpdate = false), installer.install(echo))
        assertEquals(listOf(1), library.getPackage("run.ipek.echo")!!.manifest.versions.map { it.versionNumber })
        assertEquals(PluginInstallResult.AlreadyInstalled("run.ipek.echo", 1), installer.install(echo))

        // A too-new requirement is refused before anything is fetched.
        val before = requests.get()
        val refused = assertIs<PluginInstallResult.Failed>(installer.install(future))
        assertTrue("requires Ipek 99.0.0" in refused.reason, refused.reason)
        assertEquals(before, requests.get())

        // Bytes that do not match the catalog's hash are never merged.
        files["workers/echo-1.ipek"] = bytes.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        val fresh = manager(File(workDir, "other-library"))
        assertEquals(
            PluginInstallResult.Failed("Download failed or the package hash did not verify"),
            PluginInstaller(cache, fresh, Dispatchers.IO, "1.0.0").install(echo),
        )
        assertTrue(fresh.listPackages().isEmpty())
    }

    @Test
    fun `workflow dependencies are downloaded when missing and reported when they cannot be had`() = runBlocking {
        val bytes = packageBytes()
        files["workers/echo-1.ipek"] = bytes
        val cache = CatalogCache(baseUrl, SignatureVerifier(listOf(publicKey)), workDir, HttpCatalogFetcher())
        val library = manager(File(workDir, "library"))
        val ref = com.quameren.desktop.data.marketplace.CatalogFileRef("workers/echo-1.ipek", SignatureVerifier.sha256Hex(bytes))
        val echo = WorkflowPackageWorkerDependency(pluginId = "run.ipek.echo", version = 1, packageFile = ref)
        val missing = WorkflowPackageWorkerDependency(pluginId = "run.ipek.absent", version = 2)

        val resolution = WorkerDependencyInstaller(cache, library).installAll(listOf(echo, missing))
        val (downloaded, failed) = resolution.outcomes
        assertEquals(WorkflowDependencyOutcome.Downloaded(echo, wasUpdate = false), downloaded)
        assertIs<WorkflowDependencyOutcome.Failed>(failed)
        assertTrue("not installed" in failed.reason)
        assertEquals(listOf(1), library.getPackage("run.ipek.echo")!!.manifest.versions.map { it.versionNumber })

        // The built version is in the library now, and the dependency names no other download.
        val again = WorkerDependencyInstaller(cache, library).installAll(listOf(echo.copy(packageFile = null)))
        assertEquals(listOf<WorkflowDependencyOutcome>(WorkflowDependencyOutcome.AlreadyInstalled(echo.copy(packageFile = null))), again.outcomes)
    }
}
