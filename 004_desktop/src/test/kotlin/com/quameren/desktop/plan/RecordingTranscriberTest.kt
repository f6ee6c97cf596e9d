package com.quameren.desktop.plan

import com.quameren.recorder.Recordings
import com.quameren.recorder.audio.Transcriber
import com.quameren.recorder.audio.Transcript
import com.quameren.recorder.audio.TranscriptionException
import com.quameren.recorder.audio.WhisperModelStore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RecordingTranscriberTest {
    private val root: File = Files.createTempDirectory("ipek-transcribe").toFile()
    private val dataDir = File(root, "data")
    private val binDir = File(root, "bin").apply {
        mkdirs()
        File(this, "whisper-cli").apply { writeText("#!/bin/sh\n") }.setExecutable(true)
    }

    /** Answers with fixed WAV-time segments, as whisper.cpp would. */
    private class WavTimeTranscriber : Transcriber {
        override suspend fun transcribe(wav: Path, language: String?, onProgress: (Float) -> Unit): Transcript =
            Transcript(listOf(Transcript.Segment(500, 1500, "open the file"), Transcript.Segment(2500, 3000, "save it")), "en")
    }

    private fun transcriber() = RecordingTranscriber(
        dataDir = dataDir,
        binaryDir = binDir,
        transcriberFactory = { _, _ -> WavTimeTranscriber() },
    )

    private fun recording(manifest: String, wavBytes: Int): File {
        val dir = File(root, "rec").apply { mkdirs() }
        File(dir, "manifest.json").writeText(manifest)
        File(dir, "audio.wav").writeBytes(ByteArray(wavBytes))
        return dir
    }

    private fun installModel() {
        val model = WhisperModelStore(dataDir.toPath()).modelPath
        Files.createDirectories(model.parent)
        Files.writeString(model, "model")
    }

    @Test
    fun `narration is transcribed and its times are remapped to session time across a pause`() = runBlocking {
        installModel()
        // Audio ran 0..2000 ms of session time, paused, and resumed at session 10000 ms.
        val dir = recording(
            """{"id":"rec","startedAt":"2026-01-01T10:00:00Z","endedAt":"2026-01-01T10:00:13Z",
               "audio":{"segments":[{"startedAtMs":0,"startOffsetMs":0,"endOffsetMs":2000},
               {"startedAtMs":10000,"startOffsetMs":2000,"endOffsetMs":3500}]}}""",
            wavBytes = 4000,
        )

        val result = transcriber().transcribe(Recordings.load(dir.toPath()), allowDownload = { false }) { _, _ -> }

        assertEquals(listOf(500L to 1500L, 10500L to 11000L), result!!.segments.map { it.startMs to it.endMs })
        val saved = Recordings.load(dir.toPath())
        assertEquals(result, saved.transcript)
        assertEquals("en", saved.manifest.transcription?.language)
    }

    @Test
    fun `a recording without samples or audio entry yields no transcript`() = runBlocking {
        installModel()
        val headerOnly = recording(
            """{"id":"rec","startedAt":"2026-01-01T10:00:00Z","endedAt":"2026-01-01T10:00:01Z","audio":{"segments":[]}}""",
            wavBytes = 44,
        )
        assertNull(transcriber().transcribe(Recordings.load(headerOnly.toPath()), { false }) { _, _ -> })

        File(headerOnly, "manifest.json").writeText("""{"id":"rec","startedAt":"2026-01-01T10:00:00Z","endedAt":"x"}""")
        File(headerOnly, "audio.wav").writeBytes(ByteArray(4000))
        assertNull(transcriber().transcribe(Recordings.load(headerOnly.toPath()), { false }) { _, _ -> })
    }

    @Test
    fun `the speech model is downloaded from the configured address only once the user agrees`() = runBlocking<Unit> {
        val dir = recording(
            """{"id":"rec","startedAt":"2026-01-01T10:00:00Z","endedAt":"2026-01-01T10:00:04Z",
               "audio":{"segments":[{"startedAtMs":0,"startOffsetMs":0,"endOffsetMs":3500}]}}""",
            wavBytes = 4000,
        )
        val model = ByteArray(300_000) { (it % 251).toByte() }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/ggml-base.bin") { exchange ->
            exchange.sendResponseHeaders(200, model.size.toLong())
            exchange.responseBody.use { it.write(model) }
        }
        server.start()
        System.setProperty(
            WhisperModelStore.URL_PROPERTY,
            "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}/ggml-base.bin",
        )
        try {
            val asked = mutableListOf<WhisperModelStore.ModelSpec>()
            val declined = assertFailsWith<TranscriptionException> {
                transcriber().transcribe(Recordings.load(dir.toPath()), { asked += it; false }) { _, _ -> }
            }
            assertEquals("The speech model download was declined.", declined.message)
            assertEquals(listOf(WhisperModelStore.ModelSpec.DEFAULT), asked)
            assertFalse(transcriber().isModelInstalled())

            val progress = mutableListOf<Pair<String, Float?>>()
            val result = transcriber().transcribe(Recordings.load(dir.toPath()), { true }) { stage, fraction -> progress += stage to fraction }

            assertNotNull(result)
            assertContentEquals(model, Files.readAllBytes(WhisperModelStore(dataDir.toPath()).modelPath))
            assertTrue(progress.all { it.first == "Downloading speech model" })
            assertEquals(0f, progress.first().second)
            assertEquals(1f, progress.last().second)
            assertNotNull(Recordings.load(dir.toPath()).transcript)
        } finally {
            System.clearProperty(WhisperModelStore.URL_PROPERTY)
            server.stop(0)
        }
    }
}
