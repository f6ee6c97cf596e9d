/*
 * Severities for log entries. Exhaustive switches map each one to a display color and a short
 * display label.
 */
package com.quameren.desktop.domain.logging;

import androidx.compose.ui.graphics.ColorKt;

import kotlin.NoWhenBranchMatchedException;

import org.jetbrains.annotations.NotNull;

public enum LogSeverity {
    INFO,
    SUCCESS,
    PROGRESS,
    ERROR,
    FILE_OPERATION,
    WARNING;

    /**
     * Returns a Compose Color packed into a long; each constant passes its own ARGB literal to
     * ColorKt.Color.
     */
    public final long getColor() {
        long color;
        switch (this) {
            case INFO:
                color = ColorKt.Color(4289773253L);
                break;
            case SUCCESS:
                color = ColorKt.Color(4284922730L);
                break;
            case PROGRESS:
                color = ColorKt.Color(4282557941L);
                break;
            case ERROR:
                color = ColorKt.Color(4293874512L);
                break;
            case FILE_OPERATION:
                color = ColorKt.Color(4294953512L);
                break;
            case WARNING:
                color = ColorKt.Color(4294944550L);
                break;
            // This branch cannot be reached with the six current constants, but it throws
            // NoWhenBranchMatchedException if a constant is added without a color case.
            default:
                throw new NoWhenBranchMatchedException();
        }
        return color;
    }

    @NotNull
    public final String getLabel() {
        String str;
        switch (this) {
            case INFO:
                str = "Info";
                break;
            case SUCCESS:
                str = "Success";
                break;
            case PROGRESS:
                str = "Progress";
                break;
            case ERROR:
                str = "Error";
                break;
            // FILE_OPERATION is the only constant whose label is not simply its name in title
            // case; it is shortened to "File".
            case FILE_OPERATION:
                str = "File";
                break;
            case WARNING:
                str = "Warning";
                break;
            // As with getColor, a new constant without a label case falls through to this throw
            // instead of getting a default label.
            default:
                throw new NoWhenBranchMatchedException();
        }
        return str;
    }
}
