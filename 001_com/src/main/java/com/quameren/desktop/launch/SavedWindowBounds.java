/*
 * Immutable value holding a window's position, size and maximized flag. equals, hashCode and
 * toString cover all five fields, and the two copy methods build new instances instead of changing
 * this one.
 */
package com.quameren.desktop.launch;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Saved window bounds.
 */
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

    @NotNull
    public final SavedWindowBounds copy(int x, int y, int width, int height, boolean maximized) {
        return new SavedWindowBounds(x, y, width, height, maximized);
    }

    /**
     * Each bit set in mask keeps the field from bounds instead of the matching argument: 1 x, 2 y,
     * 4 width, 8 height, 16 maximized. With mask 3, x 10 and y 20 are ignored in favour of bounds'
     * x and y, while width, height and maximized come from the arguments.
     */
    public static SavedWindowBounds copy(SavedWindowBounds bounds, int x, int y, int width, int height, boolean maximized, int mask, Object marker) {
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

        return bounds.copy(x, y, width, height, maximized);
    }
    
    @NotNull
   @Override public String toString() {
      return "SavedWindowBounds(x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ", maximized=" + maximized + ")";
   }

   
   @Override public int hashCode() {
      // Folds the fields in declaration order by multiplying by 31 and adding, so instances that
      // equals treats as equal also produce the same hash.
      return (((((Integer.hashCode(x) * 31 + Integer.hashCode(y)) * 31 + Integer.hashCode(width)) * 31 + Integer.hashCode(height)) * 31 + Boolean.hashCode(maximized)));
   }

   
   @Override public boolean equals(@Nullable Object obj) {
      if (this == obj) return true;
      // Also returns false for null, since instanceof is false for null.
      if (!(obj instanceof SavedWindowBounds)) return false;
      SavedWindowBounds other = (SavedWindowBounds) obj;
      return x == other.x && y == other.y && width == other.width && height == other.height && maximized == other.maximized;
   }
}
