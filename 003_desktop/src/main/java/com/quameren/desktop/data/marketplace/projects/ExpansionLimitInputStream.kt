package com.quameren.desktop.data.marketplace.projects

import java.io.FilterInputStream
import java.io.InputStream

/** Counts the bytes read through it and fails once more than [limit] bytes have come through. */
class ExpansionLimitInputStream(
    stream: InputStream,
    private val limit: Long,
) : FilterInputStream(stream) {
    private var bytesRead = 0L

    /**
     * End of stream (-1) adds nothing to the count.
     */
    override fun read(): Int = super.read().also { if (it != -1) countBytes(1L) }

    override fun read(bytes: ByteArray, off: Int, len: Int): Int =
        super.read(bytes, off, len).also { if (it > 0) countBytes(it.toLong()) }

    private fun countBytes(count: Long) {
        bytesRead += count
        // Exactly [limit] bytes pass; with limit 10, the read that brings the total to 11 throws.
        if (bytesRead > limit) throw ProjectPackageReadException(
            "package_too_large_expanded",
            "A package entry expands beyond $limit bytes.",
        )
    }
}
