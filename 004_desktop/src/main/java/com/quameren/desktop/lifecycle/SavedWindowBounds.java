/*
 * Holds a window's saved position, size and maximized flag as an immutable value with
 * field-by-field equality. copy builds a new instance from explicit values, and copy$default lets
 * a caller change only some fields by passing a bitmask of the fields to keep. hashCode and equals
 * both cover all five fields, so equal bounds always hash alike.
 */
package com.quameren.desktop.lifecycle;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 1)
public final class SavedWindowBounds {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final boolean maximized;

    public SavedWindowBounds(int x, int y, int width, int height, boolean maximized) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.maximized = maximized;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final boolean getMaximized() {
        return this.maximized;
    }

    /** Copies the bounds; each bit set in mask keeps the current value of the matching field. */
    public static SavedWindowBounds copy$default(SavedWindowBounds bounds, int x, int y, int width, int height, boolean maximized, int mask, Object handler) {
        if ((mask & 1) != 0) {
            x = bounds.x;
        }
        if ((mask & 2) != 0) {
            y = bounds.y;
        }
        if ((mask & 4) != 0) {
            width = bounds.width;
        }
        if ((mask & 8) != 0) {
            height = bounds.height;
        }
        if ((mask & 16) != 0) {
            maximized = bounds.maximized;
        }
        // Example: mask 3 with width 800 keeps x and y from bounds and takes width 800, height and
        // maximized from the arguments; mask 0 uses only the arguments.
        return bounds.copy(x, y, width, height, maximized);
    }

    @NotNull
    public final SavedWindowBounds copy(int x, int y, int width, int height, boolean maximized) {
        return new SavedWindowBounds(x, y, width, height, maximized);
    }

    @Override
    @NotNull
    public String toString() {
        return "SavedWindowBounds(x=" + this.x + ", y=" + this.y + ", width=" + this.width + ", height=" + this.height + ", maximized=" + this.maximized + ')';
    }

    @Override
    public int hashCode() {
        // Folds the five fields with the multiplier 31, wrapping silently on int overflow; for
        // all-zero bounds that are not maximized the result is Boolean.hashCode(false), which is
        // 1237.
        int result = Integer.hashCode(this.x);
        return (((((((result * 31) + Integer.hashCode(this.y)) * 31) + Integer.hashCode(this.width)) * 31) + Integer.hashCode(this.height)) * 31) + Boolean.hashCode(this.maximized);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        // Same reference returns at once; null or any other type fails the instanceof check below.
        if (this == other) {
            return true;
        }
        if (!(other instanceof SavedWindowBounds)) {
            return false;
        }
        SavedWindowBounds savedWindowBounds = (SavedWindowBounds) other;
        // Compares the fields in declaration order and stops at the first difference.
        if (this.x != savedWindowBounds.x) {
            return false;
        }
        if (this.y != savedWindowBounds.y) {
            return false;
        }
        if (this.width != savedWindowBounds.width) {
            return false;
        }
        if (this.height != savedWindowBounds.height) {
            return false;
        }
        return this.maximized == savedWindowBounds.maximized;
    }
}
