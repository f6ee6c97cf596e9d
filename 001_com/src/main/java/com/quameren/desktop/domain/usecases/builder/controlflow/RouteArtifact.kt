package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.workerplugin.sdk.domain.ArtifactKind
import java.io.File

/** A resolved source artifact with its provenance identity. */
data class RouteArtifact(
    val identity: String,
    val file: File,
    val kind: ArtifactKind,
    val formatId: String? = null,
)
