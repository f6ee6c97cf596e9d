/*
 * Exposes the tour store to composables through a static composition local. Outside a provider,
 * reads yield null despite the non-null declared type.
 */
package com.quameren.desktop.ui.spotlight;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

import org.jetbrains.annotations.NotNull;

public final class TourLocals {
    /**
     * A static local does not track individual readers, so providing a different store recomposes
     * the whole provided subtree.
     */
    @NotNull
    public static final ProvidableCompositionLocal<SpotlightTourStore> LocalTourState = CompositionLocalKt.staticCompositionLocalOf(TourLocals::defaultTourState);

    @NotNull
    public static final ProvidableCompositionLocal<SpotlightTourStore> getLocalTourState() {
        return LocalTourState;
    }

    // No tour state is available unless a provider supplies one.
    private static final SpotlightTourStore defaultTourState() {
        return null;
    }
}
