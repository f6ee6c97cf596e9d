/*
 * Display state for a static connection source, with an optional format and pinned artifact and a
 * broken flag.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind

data class CanvasStaticConnectionSource(
    @JvmField val id: String,
    val kind: CanvasStaticConnectionSourceKind,
    val artifactKind: ArtifactKind,
    val format: ArtifactFormat?,
    val label: String,
    val pinnedArtifactId: String?,
    val isBroken: Boolean,
)
