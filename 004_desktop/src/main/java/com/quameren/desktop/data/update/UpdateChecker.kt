/*
 * Asks a release manifest URL whether a newer desktop build exists and turns the answer into an
 * UpdateStatus. fetchLatest checks the configured version and URL first, then sends a GET on the
 * IO dispatcher and passes a 200 body to parseRelease. parseRelease reads the version from either
 * of two keys and compares it with isNewerVersion. It then picks an asset, first by its platform
 * field and then by file extension. The only shared state is the Json parser, which skips unknown
 * keys.
 */
package com.quameren.desktop.data.update

import com.quameren.desktop.core.ReleaseConfig
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

class UpdateChecker {

    private val json = Json {
        ignoreUnknownKeys = true
    }

    suspend fun fetchLatest(): UpdateStatus = withContext(Dispatchers.IO) {
        // Returns Disabled, with no request sent, when the version lacks three numeric
        // dot-separated parts or the manifest URL is blank.
        if (!isValidVersion(ReleaseConfig.version) || ReleaseConfig.latestManifestUrl.isBlank()) {
            return@withContext UpdateStatus.Disabled
        }

        return@withContext try {
            val connection = URI(ReleaseConfig.latestManifestUrl).toURL().openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "Ipek/${ReleaseConfig.version}")
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000

            try {
                // Any status other than 200 yields Failed without reading the body.
                if (connection.responseCode == 200) {
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    // A null from parseRelease (not newer, no matching asset or no url) is
                    // reported as UpToDate rather than Failed.
                    parseRelease(body, ReleaseConfig.version)?.let(UpdateStatus::Available) ?: UpdateStatus.UpToDate
                } else {
                    UpdateStatus.Failed
                }
            } finally {
                // Running in finally releases the connection on both paths, even when reading or
                // parsing throws.
                connection.disconnect()
            }
        } catch (_: Exception) {
            UpdateStatus.Failed
        }
    }

    fun parseRelease(
        text: String,
        currentVersion: String,
        platform: String = currentPlatform(),
    ): UpdateInfo? {
        if (!isValidVersion(currentVersion)) return null

        val root = json.parseToJsonElement(text).jsonObject
        // Stripping the "v" lets a tag like "v1.4.0" compare as 1.4.0.
        val latestVersion = root["version"]?.jsonPrimitive?.contentOrNull?.removePrefix("v")
            ?: root["tag_name"]?.jsonPrimitive?.contentOrNull?.removePrefix("v")
            ?: return null

        if (!isNewerVersion(latestVersion, currentVersion)) return null

        // Prefer an asset tagged with the platform, else fall back to the file extension.
        val assets = root["assets"]?.jsonArray.orEmpty()
        // Each asset must be a JSON object; jsonObject throws otherwise, and fetchLatest reports
        // that as Failed.
        val asset = assets.map { it.jsonObject }
            .firstOrNull { it.matchesPlatform(platform) }
            ?: assets.map { it.jsonObject }.firstOrNull { it.hasExtension(platform) }
            ?: return null

        val downloadUrl = asset["url"]?.jsonPrimitive?.contentOrNull ?: return null
        // Falls back to the download URL so the result always carries a link.
        val releaseUrl = root["htmlUrl"]?.jsonPrimitive?.contentOrNull
            ?: root["html_url"]?.jsonPrimitive?.contentOrNull
            ?: downloadUrl
        val notes = root["releaseNotes"]?.jsonPrimitive?.contentOrNull
            ?: root["notes"]?.jsonPrimitive?.contentOrNull
            ?: root["body"]?.jsonPrimitive?.contentOrNull
            ?: ""

        return UpdateInfo(
            version = latestVersion,
            downloadUrl = downloadUrl,
            htmlUrl = releaseUrl,
            releaseNotes = notes,
            assetName = asset["name"]?.jsonPrimitive?.contentOrNull ?: "",
            expectedSha256 = asset["sha256"]?.jsonPrimitive?.contentOrNull ?: "",
            sizeBytes = asset["size"]?.jsonPrimitive?.longOrNull,
        )
    }

    companion object {
        /**
         * Compares part by part as integers, padding the shorter list with zeros: "1.10.0" against
         * "1.9.5" gives 10 > 9, so true; "1.2" against "1.2.0" is equal, so false. Non-numeric
         * parts are dropped first.
         */
        fun isNewerVersion(candidate: String, current: String): Boolean {
            val next = candidate.split(".").mapNotNull { it.toIntOrNull() }
            val cur = current.split(".").mapNotNull { it.toIntOrNull() }
            if (next.isEmpty() || cur.isEmpty()) return false

            val length = maxOf(next.size, cur.size)
            for (index in 0 until length) {
                val lhs = next.getOrElse(index) { 0 }
                val rhs = cur.getOrElse(index) { 0 }
                if (lhs > rhs) return true
                if (lhs < rhs) return false
            }
            return false
        }

        private fun isValidVersion(version: String): Boolean {
            val parts = version.split(".")
            // "1.2" fails on length and "1.2.0-beta" fails because "0-beta" is not an integer.
            return parts.size >= 3 && parts.all { it.toIntOrNull() != null }
        }

        private fun currentPlatform(): String {
            val os = System.getProperty("os.name").lowercase()
            return when {
                os.contains("mac") -> "mac"
                os.contains("win") -> "windows"
                os.contains("linux") -> "linux"
                else -> "mac"
            }
        }

        private fun extensionFor(platform: String): String {
            return when (platform) {
                "mac" -> ".dmg"
                "linux" -> ".deb"
                "windows" -> ".msi"
                else -> ".dmg"
            }
        }

        private fun JsonObject.matchesPlatform(platform: String): Boolean {
            val value = this["platform"]?.jsonPrimitive?.contentOrNull?.lowercase() ?: return false
            // Compares lowercased, and also accepts "macos" for mac and "win" for windows.
            return value == platform || (platform == "mac" && value == "macos") ||
                (platform == "windows" && value == "win")
        }

        private fun JsonObject.hasExtension(platform: String): Boolean {
            val name = this["name"]?.jsonPrimitive?.contentOrNull?.lowercase() ?: return false
            // The name is lowercased first, so "App.DMG" matches ".dmg".
            return name.endsWith(extensionFor(platform))
        }
    }
}
