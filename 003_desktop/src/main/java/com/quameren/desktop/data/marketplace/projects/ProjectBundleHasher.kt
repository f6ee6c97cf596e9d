package com.quameren.desktop.data.marketplace.projects

import java.security.MessageDigest

/**
 * Content fingerprint of a bundled worker version: SHA-256 over its parts (source, build script,
 * jar) in order. Each part is framed by a presence marker and its length, so a missing part and an
 * empty one differ and bytes cannot shift from one part into the next.
 */
object ProjectBundleHasher {
    fun hash(vararg parts: ByteArray?): String {
        val digest = MessageDigest.getInstance("SHA-256")
        for (part in parts) {
            if (part == null) {
                digest.update(0)
                continue
            }
            digest.update(1)
            digest.update(java.nio.ByteBuffer.allocate(Long.SIZE_BYTES).putLong(part.size.toLong()).array())
            digest.update(part)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
