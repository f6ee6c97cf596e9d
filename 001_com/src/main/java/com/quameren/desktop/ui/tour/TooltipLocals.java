/*
 * Provides a static composition local for the tour controller whose default factory yields null.
 * Reading it outside any provider therefore gives null, and callers must handle that case.
 */
package com.quameren.desktop.ui.tour;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

import org.jetbrains.annotations.NotNull;

public final class TooltipLocals {
    @NotNull
    private static final ProvidableCompositionLocal<TourController> LocalTooltip = CompositionLocalKt.staticCompositionLocalOf(TooltipLocals::defaultTooltip);

    @NotNull
    public static final ProvidableCompositionLocal<TourController> getLocalTooltip() {
        return LocalTooltip;
    }

    /** No controller is provided by default. */
    private static final TourController defaultTooltip() {
        return null;
    }
}
