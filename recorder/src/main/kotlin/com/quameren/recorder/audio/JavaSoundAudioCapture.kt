package com.quameren.recorder.audio

import java.io.BufferedInputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine
import kotlin.math.abs

/**
 * Records the default microphone with Java Sound into a 16-bit mono PCM WAV file, at 16 kHz
 * when the device allows it (what whisper.cpp wants), else at 48 or 44.1 kHz.
 */
class JavaSoundAudioCapture : AudioCapture {
    private val lock = Any()
    private var line: TargetDataLine? = null
    private var file: RandomAccessFile? = null
    private var path: Path? = null
    private var thread: Thread? = null
    private var bytesPerSecond = 32_000
    private var stopResult: AudioCapture.StopResult? = null

    @Volatile private var running = false
    @Volatile private var paused = false
    @Volatile private var dataBytes = 0L
    @Volatile private var _level = 0f
    @Volatile private var _error: String? = null

    override val positionMs: Long get() = dataBytes * 1000 / bytesPerSecond
    override val level: Float get() = if (paused) 0f else _level
    override val error: String? get() = _error

    override fun start(path: Path): Boolean = synchronized(lock) {
        if (running || stopResult != null) return false
        val opened = openLine()
        if (opened == null) {
            _error = _error ?: "No microphone input is available."
            return false
        }
        val (input, format) = opened
        try {
            path.parent?.let { Files.createDirectories(it) }
            val out = RandomAccessFile(path.toFile(), "rw")
            out.setLength(0)
            out.write(WavFiles.header(format.sampleRate.toInt(), 1, 16, 0))
            file = out
        } catch (e: Exception) {
            input.close()
            _error = "The audio file could not be written: ${e.message}"
            return false
        }
        this.path = path
        bytesPerSecond = format.sampleRate.toInt() * 2
        line = input
        running = true
        input.start()
        thread = Thread({ pump(input) }, "ipek-audio-capture").apply { isDaemon = true; start() }
        true
    }

    private fun openLine(): Pair<TargetDataLine, AudioFormat>? {
        for (rate in SAMPLE_RATES) {
            val format = pcmFormat(rate)
            try {
                val input = AudioSystem.getTargetDataLine(format)
                input.open(format)
                _error = null
                return input to format
            } catch (e: Exception) {
                _error = "The microphone could not be opened: ${e.message ?: e.javaClass.simpleName}"
            }
        }
        return null
    }

    private fun pump(input: TargetDataLine) {
        val buffer = ByteArray(bytesPerSecond / 10)
        while (running) {
            val n = try { input.read(buffer, 0, buffer.size) } catch (e: Exception) { -1 }
            if (n < 0) break
            if (n == 0) continue
            var peak = 0
            var i = 0
            while (i + 1 < n) {
                val sample = (buffer[i].toInt() and 0xff) or (buffer[i + 1].toInt() shl 8)
                peak = maxOf(peak, abs(sample.toShort().toInt()))
                i += 2
            }
            _level = peak / 32768f
            if (paused || !running) continue
            synchronized(lock) {
                val out = file ?: return
                try {
                    out.write(buffer, 0, n - n % 2)
                    dataBytes += n - n % 2
                } catch (e: Exception) {
                    _error = "Audio could not be saved: ${e.message}"
                    running = false
                }
            }
        }
    }

    override fun pause() { paused = true }

    override fun resume() { paused = false }

    override fun stop(): AudioCapture.StopResult {
        synchronized(lock) { stopResult?.let { return it } }
        running = false
        line?.let { runCatching { it.stop() }; runCatching { it.close() } }
        thread?.join(2_000)
        synchronized(lock) {
            stopResult?.let { return it }
            runCatching { file?.close() }
            file = null
            path?.let { runCatching { WavFiles.repair(it) } }
            _level = 0f
            return AudioCapture.StopResult(positionMs, _error).also { stopResult = it }
        }
    }

    companion object {
        private val SAMPLE_RATES = listOf(16_000f, 48_000f, 44_100f)

        private fun pcmFormat(rate: Float) = AudioFormat(rate, 16, 1, true, false)

        /** Whether a default microphone input exists. */
        fun inputAvailable(): Boolean = runCatching {
            SAMPLE_RATES.any { AudioSystem.isLineSupported(DataLine.Info(TargetDataLine::class.java, pcmFormat(it))) }
        }.getOrDefault(false)

        /** Fixes the RIFF and data sizes of a WAV file cut off mid-write; false when it is no WAV. */
        fun repairWavHeader(path: Path): Boolean = runCatching { WavFiles.repair(path) }.getOrDefault(false)

        /**
         * Largest absolute 16-bit sample in the file (0..32768); 0 when it is missing, empty or
         * not 16-bit PCM. Reads to the end of the file whatever its header says.
         */
        fun peakAmplitude(path: Path): Int {
            val header = runCatching { WavFiles.read(path) }.getOrNull() ?: return 0
            if (header.format != 1 || header.bitsPerSample != 16) return 0
            var peak = 0
            BufferedInputStream(Files.newInputStream(path)).use { input ->
                input.skipNBytes(header.dataOffset)
                val buffer = ByteArray(64 * 1024)
                var carry = -1
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    var i = 0
                    if (carry >= 0 && n > 0) {
                        peak = maxOf(peak, abs(((carry and 0xff) or (buffer[0].toInt() shl 8)).toShort().toInt()))
                        carry = -1
                        i = 1
                    }
                    while (i + 1 < n) {
                        peak = maxOf(peak, abs(((buffer[i].toInt() and 0xff) or (buffer[i + 1].toInt() shl 8)).toShort().toInt()))
                        i += 2
                    }
                    if (i < n) carry = buffer[i].toInt() and 0xff
                }
            }
            return peak
        }
    }
}
