/*
 * Wraps a stream and counts the bytes actually read, throwing ProjectPackageReadException once the
 * running total passes byteLimit.
 */
package com.quameren.desktop.data.marketplace.projects

import java.io.FilterInputStream
import java.io.InputStream

internal class ExpansionLimitInputStream(
    stream: InputStream,
    private val byteLimit: Long,
) : FilterInputStream(stream) {
    private var bytesRead = 0L

    override fun read(): Int {
        val value = super.read()
        if (value != -1) recordBytes(1)
        return value
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val count = super.read(buffer, offset, length)
        // At end of stream the read returns -1, so it adds nothing to the count.
        if (count > 0) recordBytes(count.toLong())
        return count
    }

    private fun recordBytes(count: Long) {
        bytesRead += count
        // The check is strictly greater: with byteLimit 10, reads of 6 then 4 pass, but one more
        // byte throws.
        if (bytesRead > byteLimit) {
            throw ProjectPackageReadException(
                "package_too_large_expanded",
                "A package entry expands beyond $byteLimit bytes.",
            )
        }
    }
}
