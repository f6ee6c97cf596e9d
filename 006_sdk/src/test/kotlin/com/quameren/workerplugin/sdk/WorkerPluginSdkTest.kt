package com.quameren.workerplugin.sdk

import com.quameren.workerplugin.sdk.annotations.WorkerPlugin
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputRequirementCondition
import com.quameren.workerplugin.sdk.domain.ResolvedArtifact
import com.quameren.workerplugin.sdk.domain.ResolvedInputPort
import com.quameren.workerplugin.sdk.domain.ResolvedWorkerInputs
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.quameren.workerplugin.sdk.interfaces.EventBus
import com.quameren.workerplugin.sdk.interfaces.ProgressReporter
import com.quameren.workerplugin.sdk.interfaces.StateManager
import com.quameren.workerplugin.sdk.interfaces.WorkerPluginLogger
import com.quameren.workerplugin.sdk.interfaces.WorkerPluginSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@WorkerPlugin(id = "upper", name = "Upper", description = "Upper-cases a text file")
class UpperWorker : WorkerExecutor {
    override suspend fun execute(context: ExecutionContext): ExecutionResult {
        val text = context.inputFile("text").readText()
        context.outputPath("result").writeText(text.uppercase())
        context.logger.info("wrote result")
        return ExecutionResult.Success("done", filesProcessed = 1)
    }
}

class WorkerPluginSdkTest {
    private val logged = mutableListOf<String>()

    private fun context(dir: File, inputs: ResolvedWorkerInputs) = ExecutionContext(
        workerId = "upper",
        outputFolder = dir.resolve("out"),
        workingDirectory = dir,
        projectRoot = dir,
        eventBus = object : EventBus {
            override suspend fun emit(event: WorkflowEvent) = Unit
            override fun events(): Flow<WorkflowEvent> = emptyFlow()
            override fun <T : WorkflowEvent> eventsOfType(type: Class<T>): Flow<T> = emptyFlow()
        },
        stateManager = object : StateManager {
            override suspend fun markFileProcessed(workerId: String, file: File) = Unit
            override suspend fun isFileProcessed(workerId: String, file: File) = false
            override suspend fun getProcessedFiles(workerId: String) = emptyList<File>()
            override suspend fun clearWorker(workerId: String) = Unit
            override suspend fun clearAll() = Unit
        },
        logger = object : WorkerPluginLogger {
            override fun log(level: WorkerPluginLogger.Level, message: String, throwable: Throwable?) {
                logged += "$level $message"
            }
        },
        progressReporter = object : ProgressReporter {
            override suspend fun reportProgress(current: Int, total: Int, message: String?) = Unit
            override suspend fun reportIndeterminate(message: String) = Unit
            override suspend fun complete() = Unit
        },
        settings = object : WorkerPluginSettings {
            override val pluginId = "upper"
            override fun putString(key: String, value: String) = Unit
            override fun getString(key: String, default: String) = default
            override fun putInt(key: String, value: Int) = Unit
            override fun getInt(key: String, default: Int) = default
            override fun putLong(key: String, value: Long) = Unit
            override fun getLong(key: String, default: Long) = default
            override fun putFloat(key: String, value: Float) = Unit
            override fun getFloat(key: String, default: Float) = default
            override fun putDouble(key: String, value: Double) = Unit
            override fun getDouble(key: String, default: Double) = default
            override fun putBoolean(key: String, value: Boolean) = Unit
            override fun getBoolean(key: String, default: Boolean) = default
            override fun hasKey(key: String) = false
            override fun remove(key: String) = Unit
            override fun clear() = Unit
        },
        isCancelled = { false },
        resolvedInputs = inputs,
        outputPortPaths = mapOf("result" to "result.txt", "escape" to "../outside.txt"),
    )

    @Test
    fun `a worker reads its resolved input and writes its declared output`() = runBlocking {
        val dir = Files.createTempDirectory("sdk").toFile()
        val input = dir.resolve("in.txt").apply { writeText("hello") }
        val inputs = ResolvedWorkerInputs(mapOf("text" to ResolvedInputPort("text", listOf(ResolvedArtifact(input.path, ArtifactKind.FILE)))))
        val worker = UpperWorker()
        val meta = worker::class.java.getAnnotation(WorkerPlugin::class.java)

        val result = worker.execute(context(dir, inputs))

        assertEquals("upper", meta.id)
        assertEquals(ExecutionResult.Success("done", 1), result)
        assertEquals("HELLO", dir.resolve("out/result.txt").readText())
        assertEquals(listOf("INFO wrote result"), logged)
    }

    @Test
    fun `inputs and output paths are checked`() {
        val dir = Files.createTempDirectory("sdk").toFile()
        val ctx = context(dir, ResolvedWorkerInputs.EMPTY)
        assertFalse(ctx.hasInput("text"))
        assertFailsWith<IllegalArgumentException> { ctx.inputFile("text") }
        assertFailsWith<IllegalArgumentException> { ctx.outputPath("escape") }
        assertFailsWith<IllegalArgumentException> { ctx.outputPath("undeclared") }
        assertFailsWith<IllegalArgumentException> { ctx.debugArtifactPath("../../x") }
    }

    @Test
    fun `a required-when condition compares numbers by value and the config keeps its parameters`() {
        val condition = InputRequirementCondition("mode", "1.00")
        assertTrue(condition.matches(mapOf("mode" to 1)))
        assertFalse(condition.matches(mapOf("mode" to "1")))
        assertFalse(condition.matches(emptyMap()))

        val config = WorkerConfig("out", mapOf("limit" to 3, "name" to "a", "on" to true, "tags" to listOf("x", "y"), "ratio" to 0.5))
        val json = Json.encodeToString(WorkerConfig.serializer(), config)
        assertEquals(config, Json.decodeFromString(WorkerConfig.serializer(), json))
    }
}
