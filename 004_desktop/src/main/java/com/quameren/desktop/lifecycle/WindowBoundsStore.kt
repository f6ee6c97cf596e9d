package com.quameren.desktop.lifecycle

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.quameren.desktop.domain.repository.SettingsRepository
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/**
 * Persists the main window bounds and rebuilds a [WindowState]
 * on the next launch, clamping the frame back onto the current screen layout.
 */
class WindowBoundsStore(private val settings: SettingsRepository) {

    fun loadBounds(): SavedWindowBounds? {
        val raw = settings.getStringOrNull(MAIN_BOUNDS_KEY) ?: return null
        return deserialize(raw)
    }

    fun saveBounds(bounds: SavedWindowBounds) {
        settings.putString(MAIN_BOUNDS_KEY, serialize(bounds))
    }

    /**
     * Creates the launch-time [WindowState]. With no valid saved bounds the window
     * stays `Aligned(Center)` at [defaultSize].
     */
    fun createWindowState(
        defaultSize: DpSize,
        screens: List<Rectangle> = listScreenBounds(),
    ): WindowState {
        val saved = loadBounds()
        val clamped = saved?.let { fitToScreen(it, screens) }
        // A maximized entry still carries the last normal frame, which becomes the floating size
        // to return to on un-maximize.
        return if (saved != null && clamped != null) {
            WindowState(
                placement = if (saved.maximized) WindowPlacement.Maximized else WindowPlacement.Floating,
                isMinimized = false,
                position = WindowPosition(clamped.x.dp, clamped.y.dp),
                size = DpSize(clamped.width.dp, clamped.height.dp),
            )
        } else {
            WindowState(position = WindowPosition.Aligned(Alignment.Center), size = defaultSize)
        }
    }

    /**
     * Debounced tracker: after the placement/position/size settle for 400ms,
     * snapshot the final frame into [SettingsRepository]. When the window is
     * maximized the geometry is deliberately NOT overwritten, so the last normal
     * frame survives for the next un-maximize.
     */
    suspend fun trackWindowBounds(state: WindowState, window: Window) {
        // collectLatest cancels the pending delay on every change, so only a frame left unchanged
        // for DEBOUNCE_MS is written.
        snapshotFlow { Triple(state.placement, state.position, state.size) }
            .collectLatest { (placement, _, _) ->
                delay(DEBOUNCE_MS)
                when (placement) {
                    WindowPlacement.Maximized -> {
                        // Keep the previously saved normal bounds and only set the flag;
                        // with none saved, fall back to the current frame.
                        val existing = loadBounds()
                        if (existing != null) {
                            saveBounds(existing.copy(existing.x, existing.y, existing.width, existing.height, true))
                        } else {
                            saveBounds(window.bounds.toSavedBounds(maximized = true))
                        }
                    }
                    WindowPlacement.Floating -> {
                        // This stores the AWT frame from window.bounds, not state.size or
                        // state.position.
                        saveBounds(window.bounds.toSavedBounds(maximized = false))
                    }
                    WindowPlacement.Fullscreen -> {
                        // Fullscreen is not persisted.
                    }
                }
            }
    }

    private fun Rectangle.toSavedBounds(maximized: Boolean): SavedWindowBounds =
        SavedWindowBounds(x, y, width, height, maximized)

    companion object {
        private const val MAIN_BOUNDS_KEY = "desktop.main_window_bounds.v1"
        private const val DEBOUNCE_MS = 400L

        /** Smallest window dimensions we will restore, unless the screen is smaller. */
        private const val MIN_RESTORE_WIDTH = 480
        private const val MIN_RESTORE_HEIGHT = 360

        fun serialize(bounds: SavedWindowBounds): String =
            listOf(
                bounds.x,
                bounds.y,
                bounds.width,
                bounds.height,
                if (bounds.maximized) 1 else 0,
            ).joinToString(",")

        fun deserialize(text: String): SavedWindowBounds? {
            // The `return null` inside the lambda returns from deserialize itself, so any field
            // that is not an integer rejects the whole string. A trailing comma yields an empty
            // field and counts as such.
            val parts = text.split(",").map { it.trim().toIntOrNull() ?: return null }
            if (parts.size != 5) return null
            // For example, "10,20,800,600,1" restores an 800x600 frame at (10,20), maximized. Any
            // last field other than 1 reads as not maximized.
            val bounds = SavedWindowBounds(
                parts[0],
                parts[1],
                parts[2],
                parts[3],
                parts[4] == 1,
            )
            // Rejecting zero or negative sizes here means fitToScreen only ever sees positive
            // dimensions.
            if (bounds.width <= 0 || bounds.height <= 0) return null
            return bounds
        }

        /**
         * Fits [saved] into [screens], or returns null when the top 40px strip of the
         * window overlaps the best-matching screen by less than 120px (caller falls
         * back to a centered window).
         *
         * The size is clamped between a minimum (itself capped at the screen size)
         * and the screen size, and the position keeps the window on that screen.
         */
        fun fitToScreen(saved: SavedWindowBounds, screens: List<Rectangle>): Rectangle? {
            // Only the top 40px strip is tested. A window whose top edge is off every screen is
            // rejected even if its body is visible.
            val savedRect = Rectangle(saved.x, saved.y, saved.width, 40)
            // With no screens, for example in a headless environment, this returns null and the
            // window is centered.
            val containing = screens.maxByOrNull { it.intersectionArea(savedRect) } ?: return null
            val intersection = containing.intersection(savedRect)
            // For example, a strip at x=1850 on a 1920-wide screen starting at 0 overlaps by 70px
            // and is rejected.
            if (intersection.isEmpty || intersection.width < 120) return null

            // The minimum is capped at the screen size, so a 400px-wide screen gives coerceIn(400,
            // 400) and never a minimum above the maximum.
            val width = saved.width.coerceIn(min(MIN_RESTORE_WIDTH, containing.width), containing.width)
            val height = saved.height.coerceIn(min(MIN_RESTORE_HEIGHT, containing.height), containing.height)
            val minX = containing.x
            val minY = containing.y
            // Since width <= containing.width, maxX >= minX. Width 800 on a 1920 screen at x=0
            // gives maxX 1120.
            val maxX = containing.x + containing.width - width
            val maxY = containing.y + containing.height - height
            val x = saved.x.coerceIn(minX, maxX)
            val y = saved.y.coerceIn(minY, maxY)
            return Rectangle(x, y, width, height)
        }

        private fun Rectangle.intersectionArea(other: Rectangle): Long {
            val i = intersection(other)
            // Long keeps the product from overflowing Int on very large rectangles.
            return if (i.isEmpty) 0L else i.width.toLong() * i.height
        }

        /** Usable bounds (full bounds minus screen insets / dock) for every display. */
        fun listScreenBounds(): List<Rectangle> = runCatching {
            val toolkit = Toolkit.getDefaultToolkit()
            GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { device ->
                val config = device.defaultConfiguration
                val bounds = config.bounds
                val insets = toolkit.getScreenInsets(config)
                // For example, bounds (0,0,1440,900) with a 25px top inset give (0,25,1440,875).
                Rectangle(
                    bounds.x + insets.left,
                    bounds.y + insets.top,
                    bounds.width - insets.left - insets.right,
                    bounds.height - insets.top - insets.bottom,
                )
            }
        }.getOrElse { emptyList() }
    }
}
