/*
 * Serializable record of one installed worker's source: plugin code, build script and optional
 * readme, each with a truncation flag, plus character-offset fields, a content hash and redaction
 * entries.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Only pluginId and versionNumber lack defaults, so decoding input may omit every other property.
 */
@Serializable
data class IpekMcpInstalledWorkerCode(
    val pluginId: String,
    val versionNumber: Int,
    val displayName: String = "",
    val description: String = "",
    val pluginCode: String = "",
    val pluginCodeTruncated: Boolean = false,
    val buildGradleCode: String = "",
    val buildGradleCodeTruncated: Boolean = false,
    val readme: String? = null,
    val readmeTruncated: Boolean = false,
    val selectedPart: String = "pluginCode",
    val contentHash: String? = null,
    val contentOffsetChars: Int? = null,
    val contentReturnedChars: Int? = null,
    val contentTotalChars: Int? = null,
    val contentNextOffsetChars: Int? = null,
    val pristineCatalogVersion: Boolean = false,
    val redacted: Boolean = false,
    val redactions: List<IpekMcpSourceRedaction> = emptyList(),
)
