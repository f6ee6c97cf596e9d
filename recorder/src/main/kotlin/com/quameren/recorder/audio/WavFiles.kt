package com.quameren.recorder.audio

import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path

/** Minimal RIFF/WAVE reading and writing for the PCM files this module makes. */
internal object WavFiles {
    const val HEADER_BYTES = 44

    class Header(val channels: Int, val sampleRate: Int, val bitsPerSample: Int, val format: Int, val dataOffset: Long)

    /** A canonical 44-byte PCM header; sizes are filled in by [repair]. */
    fun header(sampleRate: Int, channels: Int, bitsPerSample: Int, dataBytes: Long): ByteArray {
        val blockAlign = channels * bitsPerSample / 8
        return ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt((36 + dataBytes).toInt()); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(channels.toShort())
            putInt(sampleRate); putInt(sampleRate * blockAlign); putShort(blockAlign.toShort()); putShort(bitsPerSample.toShort())
            put("data".toByteArray()); putInt(dataBytes.toInt())
        }.array()
    }

    /** Reads the format and where the samples start; null when [path] is no WAV file. */
    fun read(path: Path): Header? {
        if (!Files.isRegularFile(path)) return null
        RandomAccessFile(path.toFile(), "r").use { file ->
            if (file.length() < 12 || tag(file, 0) != "RIFF" || tag(file, 8) != "WAVE") return null
            var pos = 12L
            var fmt: IntArray? = null
            while (pos + 8 <= file.length()) {
                val id = tag(file, pos)
                val size = int(file, pos + 4).toLong() and 0xffffffffL
                if (id == "fmt " && size >= 16) {
                    file.seek(pos + 8)
                    val b = ByteArray(16).also { file.readFully(it) }
                    val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
                    val format = buf.short.toInt() and 0xffff
                    val channels = buf.short.toInt()
                    val rate = buf.int
                    buf.int; buf.short
                    fmt = intArrayOf(format, channels, rate, buf.short.toInt())
                }
                if (id == "data") {
                    val f = fmt ?: return null
                    return Header(f[1], f[2], f[3], f[0], pos + 8)
                }
                pos += 8 + size + (size and 1)
            }
            return null
        }
    }

    /** Sets the RIFF and data sizes from the file's length. */
    fun repair(path: Path): Boolean {
        val header = read(path) ?: return false
        RandomAccessFile(path.toFile(), "rw").use { file ->
            val length = file.length()
            val blockAlign = (header.channels * header.bitsPerSample / 8).coerceAtLeast(1)
            val data = (length - header.dataOffset).let { it - it % blockAlign }.coerceIn(0L, 0xffffffffL - 36)
            writeInt(file, 4, header.dataOffset - 8 + data)
            writeInt(file, header.dataOffset - 4, data)
        }
        return true
    }

    private fun tag(file: RandomAccessFile, at: Long): String {
        file.seek(at)
        return String(ByteArray(4).also { file.readFully(it) }, Charsets.US_ASCII)
    }

    private fun int(file: RandomAccessFile, at: Long): Int {
        file.seek(at)
        return ByteBuffer.wrap(ByteArray(4).also { file.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN).int
    }

    private fun writeInt(file: RandomAccessFile, at: Long, value: Long) {
        file.seek(at)
        file.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value.toInt()).array())
    }
}
