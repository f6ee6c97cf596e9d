package com.quameren.desktop.data.update

/**
 * Details of an available release.
 *
 * @property version Release version.
 * @property downloadUrl URL of the installer asset to download.
 * @property htmlUrl Release page for the version.
 * @property releaseNotes Release notes text.
 * @property assetName File name of the installer asset.
 * @property expectedSha256 Expected SHA-256 of the downloaded asset.
 * @property sizeBytes Download size, null when unknown.
 */
data class UpdateInfo(
    val version: String,
    val downloadUrl: String,
    val htmlUrl: String,
    val releaseNotes: String,
    val assetName: String,
    val expectedSha256: String,
    @JvmField val sizeBytes: Long?,
)
