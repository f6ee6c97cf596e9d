package com.quameren.desktop.data.update

/** Describes an available release update. */
data class UpdateInfo(
    val version: String,
    val downloadUrl: String,
    val htmlUrl: String,
    val releaseNotes: String,
    val assetName: String,
    val expectedSha256: String,
    val sizeBytes: Long?,
)
