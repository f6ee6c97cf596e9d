package com.quameren.desktop.data.marketplace.projects

/**
 * Combines three optional byte sources into one digest: each chunk is encoded on its own
 * (a missing chunk becomes an empty string), the results are joined with newlines and the
 * joined UTF-8 bytes are encoded again.
 */
object ProjectDigests {
    /**
     * Argument order matters: chunks are joined by position, so swapping first and second changes
     * the resulting digest.
     */
    fun computeDigest(first: ByteArray?, second: ByteArray?, third: ByteArray?): String {
        val joined = listOf(first, second, third).joinToString(separator = "\n") { chunk ->
            chunk?.let { HexEncoder.encode(it) } ?: ""
        }.toByteArray(Charsets.UTF_8)
        return HexEncoder.encode(joined)
    }
}
