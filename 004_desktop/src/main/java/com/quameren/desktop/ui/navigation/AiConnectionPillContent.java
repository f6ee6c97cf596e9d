/*
 * Supplies the composable body that shows the text "AI connection settings", shaped as the
 * two-argument Function2 that AiConnectionPillComposables wraps. invoke casts its arguments to the
 * Composer and an int change mask, forwards them to render, and returns Unit.
 */
package com.quameren.desktop.ui.navigation;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class AiConnectionPillContent implements Function2 {
    public static final AiConnectionPillContent INSTANCE = new AiConnectionPillContent();

    AiConnectionPillContent() {
    }

    @FunctionKeyMeta(key = 2090722809, startOffset = 9468, endOffset = 9502)
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    public final void render(Composer $composer, int $changed) {
        ComposerKt.sourceInformation($composer, "C186@9470L30:AiConnectionPill.kt#95d0p6");
        // shouldExecute decides from the low two bits of $changed and from bit 0 whether to run
        // the body; when it says no, skipToGroupEnd keeps what this group emitted before.
        if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
            // Trace start and end sit under the same check, so a trace opened here is always
            // closed below.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2090722809, $changed, -1,
                        "com.quameren.desktop.ui.components.ComposableSingletons$AiConnectionPillKt.lambda$2090722809.<anonymous> (AiConnectionPill.kt:186)");
            }
            TextKt.Text_Nvy7gAk("AI connection settings", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, $composer, 6, 0, 262142);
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
