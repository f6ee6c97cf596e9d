/*
 * An immutable tour snapshot whose getters derive the current step and its bounds from the index.
 */
package com.quameren.desktop.ui.spotlight

import androidx.compose.ui.geometry.Rect

/**
 * Tur durumu.
 */
data class SpotlightTourState(
    val isActive: Boolean = false,
    val currentStepIndex: Int = 0,
    val steps: List<SpotlightStep> = emptyList(),
    val targets: Map<String, Rect> = emptyMap(),  // key -> bounds
) {
    val currentStep: SpotlightStep? get() = steps.getOrNull(currentStepIndex)
    val currentRect: Rect? get() = currentStep?.let { targets[it.targetKey] }
    /**
     * With three steps, true only at indices 0 and 1.
     */
    val hasNext: Boolean get() = currentStepIndex < steps.size - 1
    val hasPrevious: Boolean get() = currentStepIndex > 0
}
