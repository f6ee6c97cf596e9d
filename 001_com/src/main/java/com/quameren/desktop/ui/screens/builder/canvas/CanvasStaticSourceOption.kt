/*
 * Describes one static source choice for the canvas source picker and converts it into the forms
 * other code takes: a connection source, or lists of user file paths, user folder paths and pinned
 * artifact ids.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind

data class CanvasStaticSourceOption(
    val id: String,
    val kind: CanvasNodeSourceKindUi,
    val artifactKind: ArtifactKind,
    val format: ArtifactFormat?,
    val path: String,
    val pinnedArtifactId: String?,
    val isBroken: Boolean,
    val bindingGroup: CanvasSourcePickerSourceCategory,
    val label: String,
) {
    /**
     * Copies every field except path and bindingGroup.
     */
    fun toCanvasSource(): CanvasStaticConnectionSource = CanvasStaticConnectionSource(
        id = id,
        kind = kind,
        artifactKind = artifactKind,
        format = format,
        label = label,
        pinnedArtifactId = pinnedArtifactId,
        isBroken = isBroken,
    )

    /**
     * Returns the path as a one-item list only when the option is in the USER_FILES group; any
     * other group gives an empty list.
     */
    fun userFilePaths(): List<String> = if (bindingGroup == CanvasSourcePickerSourceCategory.USER_FILES) listOf(path) else emptyList()

    fun userFolderPaths(): List<String> = if (bindingGroup == CanvasSourcePickerSourceCategory.USER_FOLDERS) listOf(path) else emptyList()

    /**
     * Empty when nothing is pinned.
     */
    fun pinnedArtifactIds(): List<String> = pinnedArtifactId?.let(::listOf).orEmpty()
}
