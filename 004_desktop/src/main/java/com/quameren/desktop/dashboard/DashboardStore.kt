package com.quameren.desktop.dashboard

import java.security.MessageDigest
import kotlinx.serialization.json.Json

/**
 * A project's dashboard files. The companion holds the JSON format the dashboard files are
 * written in and the key derivation the dashboard caches use.
 */
class DashboardStore {
    companion object {
        private val format = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
            prettyPrint = true
        }

        /** The JSON format of the dashboard catalog and the files beside it. */
        fun jsonFormat(): Json = format

        /** A stable key for [value]: the SHA-256 of its UTF-8 bytes as lowercase hex. */
        fun keyOf(value: String): String = digestOf(value.toByteArray(Charsets.UTF_8))

        /** The SHA-256 of [bytes] as lowercase hex. */
        fun digestOf(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
