package com.quameren.recorder

import com.quameren.recorder.audio.WhisperCppTranscriber
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class TranscriptRemapTest {
    @Test
    fun `whisper output is remapped to session time across a pause`() = runBlocking {
        val dir = Files.createTempDirectory("ipek-wh")
        // A fake whisper.cpp: writes the JSON output file named by -of.
        val binary = dir.resolve("whisper-cli")
        Files.writeString(
            binary,
            """
            #!/bin/sh
            while [ ${'$'}# -gt 0 ]; do [ "${'$'}1" = "-of" ] && out="${'$'}2"; shift; done
            echo "progress = 50%"
            cat > "${'$'}out.json" <<'JSON'
            {"result":{"language":"en"},"transcription":[
             {"offsets":{"from":1000,"to":2000},"text":" before the pause"},
             {"offsets":{"from":5000,"to":6000},"text":" after it"}]}
            JSON
            """.trimIndent() + "\n",
        )
        Files.setPosixFilePermissions(binary, PosixFilePermissions.fromString("rwxr-xr-x"))
        val model = Files.writeString(dir.resolve("ggml-base.bin"), "model")
        val wav = Files.write(dir.resolve("audio.wav"), ByteArray(100))

        val transcript = WhisperCppTranscriber(binary, model).transcribe(wav, null) {}
        // 4 s of audio, a pause, then audio again from session time 10 s.
        val audio = AudioInfo(segments = listOf(AudioSegment(0, 0, 4_000), AudioSegment(10_000, 4_000)))
        val remapped = transcript.copy(
            segments = transcript.segments.map { it.copy(startMs = audio.wavMsToSessionT(it.startMs), endMs = audio.wavMsToSessionT(it.endMs)) },
        )
        assertEquals("en", remapped.language)
        assertEquals(listOf(1_000L to 2_000L, 11_000L to 12_000L), remapped.segments.map { it.startMs to it.endMs })
        assertEquals(listOf("before the pause", "after it"), remapped.segments.map { it.text })
    }
}
