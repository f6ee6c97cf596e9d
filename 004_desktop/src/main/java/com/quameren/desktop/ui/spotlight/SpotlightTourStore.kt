/*
 * Keeps a live map of target bounds reported by UI elements and publishes an immutable
 * SpotlightTourState holding a copy of them. Registering or removing a target republishes the
 * snapshot's targets. startTour replaces the whole state at index zero, next and previous move
 * only within range, and finishTour resets to an inactive default, optionally writing a completion
 * flag to settings.
 */
package com.quameren.desktop.ui.spotlight

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Rect
import com.quameren.desktop.domain.repository.SettingsRepository
import kotlin.math.max
import kotlin.math.min

/**
 * Hedef bounds'larını toplayan ve tour state'ini yöneten store.
 */
class SpotlightTourStore(private val settings: SettingsRepository) {

    private val _tourState = mutableStateOf(SpotlightTourState())
    val tourState: State<SpotlightTourState> = _tourState

    /**
     * Holds the live bounds; the tour state keeps only copies, so every change must be
     * republished.
     */
    private val _targetBounds = mutableStateMapOf<String, Rect>()

    /**
     * Bir bileşenin bounds'ını kaydet.
     */
    fun registerTarget(key: String, bounds: Rect) {
        _targetBounds[key] = bounds
        _tourState.value = _tourState.value.copy(
            targets = _targetBounds.toMap(),
        )
    }

    /**
     * Bir bileşenin bounds'ını kaldır.
     */
    fun unregisterTarget(key: String) {
        _targetBounds.remove(key)
        _tourState.value = _tourState.value.copy(
            targets = _targetBounds.toMap(),
        )
    }

    /**
     * İki hedefin kesişimi her iki eksende de en az 16 birim mi?
     */
    fun hasOverlap(firstKey: String, secondKey: String): Boolean {
        val first = _targetBounds[firstKey] ?: return false
        val second = _targetBounds[secondKey] ?: return false
        // For lefts 0 and 10 and rights 30 and 50, width is 30 - 10 = 20; disjoint rectangles give
        // a negative value.
        val width = min(first.right, second.right) - max(first.left, second.left)
        val height = min(first.bottom, second.bottom) - max(first.top, second.top)
        return width >= 16f && height >= 16f
    }

    /**
     * Tour'u başlat — adım listesi ile.
     */
    fun startTour(steps: List<SpotlightStep>, settingsKey: String? = null) {
        _tourState.value = SpotlightTourState(
            isActive = steps.isNotEmpty(),
            currentStepIndex = 0,
            steps = steps,
            targets = _targetBounds.toMap(),
        )
    }

    /**
     * Tour'u bitir.
     */
    fun finishTour(settingsKey: String? = null, autoComplete: Boolean = true) {
        // The flag is written only when a key is given and autoComplete is true; the state resets
        // either way.
        if (settingsKey != null && autoComplete) {
            settings.putBoolean(settingsKey, true)
        }
        _tourState.value = SpotlightTourState()
    }

    /**
     * Sonraki adıma geç.
     */
    fun next() {
        val current = _tourState.value
        if (current.hasNext) {
            _tourState.value = current.copy(currentStepIndex = current.currentStepIndex + 1)
        }
    }

    /**
     * Önceki adıma dön.
     */
    fun previous() {
        val current = _tourState.value
        if (current.hasPrevious) {
            _tourState.value = current.copy(currentStepIndex = current.currentStepIndex - 1)
        }
    }
}
