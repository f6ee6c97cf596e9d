/*
 * Function2 singleton that serves as the body of the first composable lambda held by
 * CanvasControlComposables. invoke unpacks the composer and the changed-flags integer and passes
 * them to Content, then returns Unit. Content records source information, then either runs its
 * body, wrapped in start and end trace events while tracing is active, or skips the group.
 */
package com.quameren.desktop.ui.screens.builder.canvas;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class FirstContent implements Function2 {
    public static final FirstContent INSTANCE = new FirstContent();

    @FunctionKeyMeta(key = -431512919, startOffset = 4848, endOffset = 4850)
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    public final void Content(Composer composer, int _composing) {
        ComposerKt.sourceInformation(composer, "C:CanvasControlNodeComponents.kt#lcqvay");
        // Execution is requested when the low two bits of _composing are not 2; shouldExecute
        // makes the final decision, and a false result leads to skipToGroupEnd.
        if (composer.shouldExecute((_composing & 3) != 2, _composing & 1)) {
            // Trace calls are guarded, so nothing is recorded unless a trace is running.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-431512919, _composing, -1, "com.quameren.desktop.ui.screens.builder.canvas.ComposableSingletons$CanvasControlNodeComponentsKt.lambda$-431512919.<anonymous> (CanvasControlNodeComponents.kt:100)");
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        // The changed flags arrive boxed, so they are unboxed through Number before the call.
        Content((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }
}
