package com.quameren.recorder

import com.quameren.recorder.audio.AudioCapture
import com.quameren.recorder.platform.StubRecorderPlatform
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Writes silence into a 16 kHz mono WAV as the test advances it. */
private class FakeAudioCapture : AudioCapture {
    private var file: RandomAccessFile? = null
    override var positionMs = 0L
    override val level = 0.5f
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

class RecordingSessionTest {
    @Test
    fun `session on the stand-in platform writes a folder that loads back`() = runBlocking {
        val dir = Files.createTempDirectory("ipek-rec").resolve("rec_1")
        val audio = FakeAudioCapture()
        val session = RecordingSession(platform = StubRecorderPlatform("linux"), audioCapture = audio)
        session.start(outputDir = dir, config = CaptureConfig(recordingName = "Demo", frameDir = dir.resolve("frames")), metadata = mapOf("reRecordOf" to "rec_0"))
        assertIs<RecordingSession.SessionState.Recording>(session.state.value)
        audio.advance(1_000)
        session.pause()
        assertIs<RecordingSession.SessionState.Paused>(session.state.value)
        session.resume()
        audio.advance(500)
        val recording = assertNotNull(session.stop())
        assertIs<RecordingSession.SessionState.Stopped>(session.state.value)

        val loaded = Recordings.load(dir)
        assertEquals(recording, loaded)
        assertEquals("rec_1", loaded.manifest.recordingId)
        assertEquals("Demo", loaded.manifest.displayName)
        assertEquals("rec_0", loaded.manifest.labels["reRecordOf"])
        assertTrue(!loaded.isIncomplete && loaded.hasAudioOnDisk())
        val segments = assertNotNull(loaded.manifest.audio).segments
        assertEquals(listOf(0L to 1_000L, 1_000L to 1_500L), segments.map { it.startOffsetMs to it.endOffsetMs })
        assertEquals(listOf("pause", "resume"), loaded.events.map { it::class.simpleName!!.lowercase() }.filter { it == "pause" || it == "resume" })
        assertTrue(Files.isDirectory(dir.resolve("frames")))
    }
}
