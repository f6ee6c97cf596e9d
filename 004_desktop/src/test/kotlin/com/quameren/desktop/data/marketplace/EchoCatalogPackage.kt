package com.quameren.desktop.data.marketplace

import com.quameren.desktop.workerplugins.WorkerJarBuilder
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.packages.addBuiltJarVersion
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceStore
import java.io.File
import kotlinx.coroutines.Dispatchers

private val echoSource = """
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

/** A one-version worker package (run.ipek.echo v1) as the catalog would carry it, built under [workDir]. */
suspend fun echoCatalogPackage(workDir: File): ByteArray {
    val jar = WorkerJarBuilder.build(
        File(workDir, "build"), echoSource,
        mapOf(
            "WorkerPlugin-Class" to "run.ipek.echo.EchoWorker",
            "WorkerPlugin-Id" to "run.ipek.echo",
            "WorkerPlugin-Version" to "1.0.0",
            "WorkerPlugin-Name" to "Echo",
            "SDK-Version" to "3.4.0",
            "WorkerPlugin-UsesDatastore" to "false",
        ),
    )
    val authoring = WorkerPluginPackageManager(
        ioDispatcher = Dispatchers.IO,
        workerLibraryDir = File(workDir, "authoring"),
        provenanceStore = WorkerProvenanceStore(File(workDir, "authoring"), Dispatchers.IO),
        appVersion = "1.0.0",
    )
    // Catalog ids can't be authored in place, so the package is made under a local id and its
    // manifest then carries the catalog id, as a published package does.
    authoring.addBuiltJarVersion(jar, "com.example.echo", 1, echoSource, "first", "Echo", "// gradle", "log", "")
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
