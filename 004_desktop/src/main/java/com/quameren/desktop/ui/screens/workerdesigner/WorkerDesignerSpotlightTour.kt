/*
 * Defines the spotlight tour for a generated worker in the designer as two steps: the code
 * preview, then the build button. Each step's targetKey names the element it points at, and here
 * it equals the step id.
 */
package com.quameren.desktop.ui.screens.workerdesigner

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Code
import com.quameren.desktop.ui.spotlight.HighlightShape
import com.quameren.desktop.ui.spotlight.SpotlightStep
import com.quameren.desktop.ui.spotlight.TourPlacement

/**
 * A fresh list is built on every call. The preview step comes before the build step, matching the
 * advice to review the code first. The preview gets 4f spotlight padding with its tooltip to the
 * left, and the button gets 8f with its tooltip above.
 */
fun getWorkerDesignerGeneratedWorkerSpotlightSteps(): List<SpotlightStep> = listOf(
    SpotlightStep(
        targetKey = "designer_code_preview",
        id = "designer_code_preview",
        title = "Code Preview",
        description = "Review the generated worker, build file, and UI preview here. Generated code stays editable before you build or install it.",
        icon = Icons.Default.Code,
        tooltipPosition = TourPlacement.LEFT,
        spotlightShape = HighlightShape.ROUNDED_RECT,
        spotlightPadding = 4f
    ),
    SpotlightStep(
        targetKey = "designer_build_button",
        id = "designer_build_button",
        title = "Build & Install",
        description = "Build and install only after reviewing the code. Once installed, the worker appears in the Add Worker menu in your workflows.",
        icon = Icons.Default.Build,
        tooltipPosition = TourPlacement.TOP,
        spotlightShape = HighlightShape.ROUNDED_RECT,
        spotlightPadding = 8f
    )
)
