package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.AgentControlChannel
import com.quameren.desktop.agentcontrol.IpekActorContext
import com.quameren.desktop.plan.ProjectFolderStore
import com.quameren.recorder.CaptureConfig
import com.quameren.recorder.RecordingSession
import com.quameren.recorder.audio.AudioCapture
import com.quameren.recorder.platform.StubRecorderPlatform
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The recording tools read a project's recordings as the recorder saved them. */
class IpekMcpPlanServiceTest {
    // Writes silence into the WAV file while the test advances it.
    private class SilentAudio : AudioCapture {
        private var file: RandomAccessFile? = null
        override var positionMs = 0L
        override val level = 0f
        override val error: String? = null
        override fun start(path: Path): Boolean {
            file = RandomAccessFile(path.toFile(), "rw").apply { write(ByteArray(44)) }
            return true
        }
        fun advance(ms: Long) {
            file!!.write(ByteArray((ms * 32).toInt()))
            positionMs += ms
        }
        override fun stop(): AudioCapture.StopResult {
            file?.close()
            return AudioCapture.StopResult(positionMs, null)
        }
        override fun pause() {}
        override fun resume() {}
    }

    private val project: File = Files.createTempDirectory("mcp-recordings").toFile()
    private var openProject: File? = project
    private val service = IpekMcpPlanService(projectRootProvider = { openProject })
    private val context = IpekActorContext(AgentControlChannel.EXTERNAL_MCP, clientName = "test")

    @AfterTest
    fun cleanUp() {
        project.deleteRecursively()
    }

    private fun record(recordingId: String) = runBlocking {
        val dir = ProjectFolderStore(project).createRecordingFolder(recordingId).toPath()
        val audio = SilentAudio()
        val session = RecordingSession(platform = StubRecorderPlatform("linux"), audioCapture = audio)
        session.start(outputDir = dir, config = CaptureConfig(recordingName = "Demo", frameDir = dir.resolve("frames")), metadata = emptyMap())
        audio.advance(1_500)
        assertNotNull(session.stop())
    }

    @Test
    fun `a saved recording is listed and read page by page, and unknown ids are refused`() = runBlocking {
        record("rec_1")
        val list = assertNotNull(service.callTool("list_recordings", JsonObject(emptyMap()), context))
        assertFalse(list.isError, list.text)
        val recordings = list.structuredContent.jsonObject["recordings"]!!.jsonArray
        assertEquals(listOf("rec_1"), recordings.map { it.jsonObject["recordingId"]!!.jsonPrimitive.content })

        val read = assertNotNull(service.callTool("get_recording", JsonObject(mapOf("recordingId" to JsonPrimitive("rec_1"))), context))
        assertFalse(read.isError, read.text)
        assertEquals("rec_1", read.structuredContent.jsonObject["recordingId"]!!.jsonPrimitive.content)
        assertTrue(read.structuredContent.jsonObject.containsKey("totalMoments"))

        val missing = assertNotNull(service.callTool("get_recording", JsonObject(mapOf("recordingId" to JsonPrimitive("rec_9"))), context))
        assertTrue(missing.isError)
        assertNull(service.callTool("list_workflows", JsonObject(emptyMap()), context))

        openProject = null
        assertTrue(service.callTool("list_recordings", JsonObject(emptyMap()), context)!!.isError)
    }
}
