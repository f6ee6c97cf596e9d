package com.quameren.recorder.audio

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Runs the whisper.cpp command line program [binary] with the ggml [model] and reads its JSON
 * output file (falling back to the timestamped lines it prints).
 */
class WhisperCppTranscriber(
    private val binary: Path,
    private val model: Path,
    private val threads: Int = Runtime.getRuntime().availableProcessors().coerceIn(1, 8),
) : Transcriber {

    override suspend fun transcribe(wav: Path, language: String?, onProgress: (Float) -> Unit): Transcript =
        withContext(Dispatchers.IO) {
            if (!Files.isRegularFile(binary)) throw TranscriptionException("whisper.cpp was not found at $binary.")
            if (!Files.isRegularFile(model)) throw TranscriptionException("The speech model was not found at $model.")
            if (!Files.isRegularFile(wav)) throw TranscriptionException("The audio file $wav does not exist.")
            val outDir = Files.createTempDirectory("ipek-whisper")
            try {
                val outBase = outDir.resolve("transcript")
                val command = listOf(
                    binary.toString(), "-m", model.toString(), "-f", wav.toString(),
                    "-l", language ?: "auto", "-t", threads.toString(),
                    "-oj", "-of", outBase.toString(), "-pp",
                )
                val process = try {
                    ProcessBuilder(command).redirectErrorStream(true).start()
                } catch (e: Exception) {
                    throw TranscriptionException("whisper.cpp could not be started: ${e.message}", e)
                }
                val output = java.util.Collections.synchronizedList(mutableListOf<String>())
                val reader = thread(isDaemon = true, name = "ipek-whisper-output") {
                    process.inputStream.bufferedReader().forEachLine { line ->
                        output += line
                        PROGRESS.find(line)?.let { onProgress(it.groupValues[1].toFloat() / 100f) }
                    }
                }
                try {
                    while (!process.waitFor(100, TimeUnit.MILLISECONDS)) ensureActive()
                } catch (e: Throwable) {
                    process.destroyForcibly()
                    throw e
                }
                reader.join(2_000)
                val lines = synchronized(output) { output.toList() }
                if (process.exitValue() != 0) {
                    throw TranscriptionException(
                        "whisper.cpp failed (exit ${process.exitValue()}): " + lines.takeLast(5).joinToString(" ").take(500),
                    )
                }
                val jsonFile = outDir.resolve("transcript.json")
                val transcript = if (Files.isRegularFile(jsonFile)) parseJson(Files.readString(jsonFile))
                else parseLines(lines)
                onProgress(1f)
                transcript.copy(language = transcript.language ?: language)
            } finally {
                outDir.toFile().deleteRecursively()
            }
        }

    companion object {
        private val PROGRESS = Regex("""progress\s*=\s*(\d+)\s*%""")
        private val LINE = Regex("""^\s*\[(\d+):(\d+):(\d+)[.,](\d+)\s*-->\s*(\d+):(\d+):(\d+)[.,](\d+)]\s*(.*)$""")
        private val DETECTED = Regex("""auto-detected language:\s*([a-z]{2,3})""")
        private val NAMES = listOf("whisper-cli", "whisper", "main")
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * The whisper.cpp program: a `whisper-cli`, `whisper` or `main` in [explicitDir], else
         * [bundledWhisper], else `whisper-cli` on the PATH; null when there is none.
         */
        fun findBinary(explicitDir: Path?, bundledWhisper: Path?): Path? {
            explicitDir?.let { dir -> executableIn(dir)?.let { return it } }
            bundledWhisper?.takeIf { isExecutable(it) }?.let { return it }
            return System.getenv("PATH").orEmpty().split(java.io.File.pathSeparator)
                .filter { it.isNotBlank() }
                .firstNotNullOfOrNull { runCatching { executableIn(Path.of(it), listOf("whisper-cli")) }.getOrNull() }
        }

        internal fun executableIn(dir: Path, names: List<String> = NAMES): Path? {
            if (isExecutable(dir)) return dir
            if (!Files.isDirectory(dir)) return null
            val windows = System.getProperty("os.name").orEmpty().lowercase().startsWith("windows")
            return names.flatMap { if (windows) listOf("$it.exe", it) else listOf(it) }
                .map { dir.resolve(it) }
                .firstOrNull { isExecutable(it) }
        }

        private fun isExecutable(path: Path) = Files.isRegularFile(path) && Files.isExecutable(path)

        /** Reads whisper.cpp's `--output-json` file. */
        internal fun parseJson(text: String): Transcript {
            val root = json.parseToJsonElement(text).jsonObject
            val segments = root["transcription"]?.jsonArray.orEmpty().mapNotNull { element ->
                val item = element as? JsonObject ?: return@mapNotNull null
                val offsets = item["offsets"]?.jsonObject ?: return@mapNotNull null
                val from = offsets["from"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null
                val to = offsets["to"]?.jsonPrimitive?.longOrNull ?: from
                val words = item["text"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
                if (words.isEmpty()) null else Transcript.Segment(from, to, words)
            }
            val language = (root["result"] as? JsonObject)?.get("language")?.jsonPrimitive?.contentOrNull
            return Transcript(segments, language)
        }

        /** Reads the `[00:00:01.000 --> 00:00:03.500]  text` lines whisper.cpp prints. */
        internal fun parseLines(lines: List<String>): Transcript {
            fun ms(h: String, m: String, s: String, f: String) =
                ((h.toLong() * 60 + m.toLong()) * 60 + s.toLong()) * 1000 + f.padEnd(3, '0').take(3).toLong()
            val segments = lines.mapNotNull { line ->
                val g = LINE.find(line)?.groupValues ?: return@mapNotNull null
                val words = g[9].trim()
                if (words.isEmpty()) null
                else Transcript.Segment(ms(g[1], g[2], g[3], g[4]), ms(g[5], g[6], g[7], g[8]), words)
            }
            val language = lines.firstNotNullOfOrNull { DETECTED.find(it)?.groupValues?.get(1) }
            return Transcript(segments, language)
        }
    }
}
