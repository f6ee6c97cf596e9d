package com.quameren.desktop.workerplugins

import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.packages.addBuiltJarVersion
import java.io.File

/** The stamp worker (one parameter, one output file), installed as built versions of [ID]. */
object StampWorkerPackage {
    const val ID = "com.example.stamp"

    private val source = """
        package com.example.stamp

        import com.quameren.workerplugin.sdk.ExecutionContext
        import com.quameren.workerplugin.sdk.ExecutionResult
        import com.quameren.workerplugin.sdk.WorkerExecutor
        import com.quameren.workerplugin.sdk.annotations.StringParam
        import com.quameren.workerplugin.sdk.annotations.WorkerOutput
        import com.quameren.workerplugin.sdk.annotations.WorkerPlugin
        import java.io.File

        @WorkerPlugin(id = "$ID", name = "Stamp", description = "Writes a stamp")
        @WorkerOutput(id = "stamp", label = "Stamp", path = "stamp")
        class StampWorker : WorkerExecutor {
            @StringParam(name = "Mark", order = 1)
            var mark: String = "ok"

            override suspend fun execute(context: ExecutionContext): ExecutionResult {
                File(context.outputPath("stamp"), "stamp.txt").writeText(mark)
                return ExecutionResult.Success(mark)
            }
        }
    """.trimIndent()

    suspend fun install(packages: WorkerPluginPackageManager, buildDir: File, vararg versions: Int) {
        val jar = WorkerJarBuilder.build(
            buildDir,
            source,
            mapOf(
                "WorkerPlugin-Class" to "com.example.stamp.StampWorker",
                "WorkerPlugin-Id" to ID,
                "WorkerPlugin-Version" to "1.0.0",
                "WorkerPlugin-Name" to "Stamp",
                "SDK-Version" to "3.4.0",
            ),
        )
        versions.forEach { version -> packages.addBuiltJarVersion(jar, ID, version, source, "built", "Stamp", "// gradle", "log", "") }
    }
}
