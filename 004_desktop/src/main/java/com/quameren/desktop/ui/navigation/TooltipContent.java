/*
 * Adapts an empty composable body to Function2: invoke casts its arguments to a Composer and an
 * int change mask, passes them to render, and returns Unit.
 */
package com.quameren.desktop.ui.navigation;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class TooltipContent implements Function2 {
    public static final TooltipContent INSTANCE = new TooltipContent();

    TooltipContent() {
    }

    // Empty composable content.
    @FunctionKeyMeta(key = 558334006, startOffset = 6739, endOffset = 6741)
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    public final void render(Composer $composer, int $changed) {
        ComposerKt.sourceInformation($composer, "C:TooltipComponents.kt#95d0p6");
        // When shouldExecute agrees, the body only opens and closes a trace section and emits no
        // UI; otherwise skipToGroupEnd skips the whole group.
        if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(558334006, $changed, -1,
                        "com.quameren.desktop.ui.components.ComposableSingletons$TooltipComponentsKt.lambda$558334006.<anonymous> (TooltipComponents.kt:183)");
            }
            // Ends the trace only while tracing is running, matching the start above.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        render((Composer) p1, ((Number) p2).intValue());
        return Unit.INSTANCE;
    }
}
