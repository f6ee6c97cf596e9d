/*
 * Checks downloaded data against Ed25519 public keys and SHA-256 digests. Keys are decoded once,
 * at construction, from Base64 X.509 text. verify accepts a Base64 signature if any key validates
 * it. Malformed signatures or verification errors yield false rather than exceptions.
 */
package com.quameren.desktop.data.marketplace

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

class SignatureVerifier(keys: List<String>) {
    // Keys that fail to decode are skipped.
    private val publicKeys: List<PublicKey> = keys.mapNotNull { runCatching { decodePublicKey(it) }.getOrNull() }

    fun verify(data: ByteArray, signature: String): Boolean {
        val signatureBytes = runCatching { Base64.getDecoder().decode(signature.trim()) }.getOrElse { return false }
        // Each key gets a fresh Signature instance. If no key decoded, any returns false.
        return publicKeys.any { key ->
            runCatching {
                Signature.getInstance("Ed25519").apply {
                    initVerify(key)
                    update(data)
                }.verify(signatureBytes)
            }.getOrElse { false }
        }
    }

    fun matchesSha256(data: ByteArray, expected: String): Boolean =
        sha256Hex(data).equals(expected.trim(), ignoreCase = true)

    companion object {
        private val hexDigits = "0123456789abcdef".toCharArray()

        // Produces lowercase hex, high nibble first, so a 32-byte digest becomes 64 characters.
        // matchesSha256 compares case-insensitively.
        fun sha256Hex(data: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(data)
            val out = StringBuilder(digest.size * 2)
            digest.forEach {
                val value = it.toInt() and 0xff
                out.append(hexDigits[value ushr 4])
                out.append(hexDigits[value and 0x0f])
            }
            return out.toString()
        }

        fun decodePublicKey(encoded: String): PublicKey {
            // Throws on bad Base64 or a non-Ed25519 key; the constructor turns those failures into
            // skipped keys.
            val bytes = Base64.getDecoder().decode(encoded.trim())
            return KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(bytes))
        }
    }
}
