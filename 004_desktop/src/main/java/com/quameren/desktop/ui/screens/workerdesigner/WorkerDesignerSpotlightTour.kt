package com.quameren.desktop.ui.screens.workerdesigner

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Code
import com.quameren.desktop.ui.spotlight.HighlightShape
import com.quameren.desktop.ui.spotlight.SpotlightStep
import com.quameren.desktop.ui.spotlight.TourPlacement

/**
 * Steps run in list order, so the code preview comes before the build button, matching the
 * review-then-build advice. Each targetId equals its testTag, so the tour and UI tests address the
 * same element.
 */
fun getWorkerDesignerGeneratedWorkerSpotlightSteps(): List<SpotlightStep> = listOf(
    SpotlightStep(
        targetId = "designer_code_preview",
        testTag = "designer_code_preview",
        title = "Code Preview",
        description = "Review the generated worker, build file, and UI preview here. Generated code stays editable before you build or install it.",
        icon = Icons.Default.Code,
        preferredPlacement = TourPlacement.LEFT,
        highlightShape = HighlightShape.ROUNDED_RECT,
        highlightPadding = 4f
    ),
    SpotlightStep(
        targetId = "designer_build_button",
        testTag = "designer_build_button",
        title = "Build & Install",
        description = "Build and install only after reviewing the code. Once installed, the worker appears in the Add Worker menu in your workflows.",
        icon = Icons.Default.Build,
        preferredPlacement = TourPlacement.TOP,
        highlightShape = HighlightShape.ROUNDED_RECT,
        highlightPadding = 8f
    )
)
