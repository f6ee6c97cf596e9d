package com.quameren.desktop.ui.screens.builder.canvas;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;

/** Position of a node on the canvas. */
@StabilityInferred(parameters = 1)
public record CanvasNodePosition(float x, float y) {
    /**
     * Returns a new position; a record is immutable, so the receiver never changes.
     */
    @NotNull
    public CanvasNodePosition copy(float x, float y) {
        return new CanvasNodePosition(x, y);
    }

    /**
     * Copies {@code position}; bit 1 of {@code mask} keeps its own x, bit 2 keeps its own y.
     */
    public static CanvasNodePosition copyWithDefaults(CanvasNodePosition position, float x, float y, int mask, Object unused) {
        if ((mask & 1) != 0) {
            x = position.x;
        }
        if ((mask & 2) != 0) {
            y = position.y;
        }
        return position.copy(x, y);
    }

    @Override
    @NotNull
    public String toString() {
        return "CanvasNodePosition(x=" + x + ", y=" + y + ")";
    }

    @Override
    public int hashCode() {
        // Hashes the raw float bits, so 0.0f and -0.0f hash differently, which matches the
        // record's equals for float components.
        return Float.hashCode(x) * 31 + Float.hashCode(y);
    }
}
