/*
 * Bundles an ArtifactPromotionRecord with its destination File as one immutable value.
 */
package com.quameren.desktop.domain.usecases.builder

import java.io.File

data class ArtifactPromotionResult(
    val record: ArtifactPromotionRecord,
    val destination: File
)
