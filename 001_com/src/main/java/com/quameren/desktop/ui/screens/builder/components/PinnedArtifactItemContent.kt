/*
 * Packs a list of pinned artifacts and their callbacks into a lazy list item lambda that draws
 * them as one section, followed by a horizontal divider.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.quameren.desktop.domain.models.builder.PinnedArtifact

/**
 * Click and long-click receive the whole artifact, while select and toggle receive only a string.
 */
internal class PinnedArtifactItemContent(
    private val artifacts: List<PinnedArtifact>,
    private val onClick: (PinnedArtifact) -> Unit,
    private val onLongClick: (PinnedArtifact) -> Unit,
    private val onSelect: (String) -> Unit,
    private val onToggle: (String, Boolean) -> Unit
) {
    /**
     * It takes no index, so the whole list fills a single lazy item rather than one item per
     * artifact.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        PinnedArtifactsSection(
            artifacts,
            onClick,
            onLongClick,
            onSelect,
            onToggle
        )
        HorizontalDivider()
    }
}
