/*
 * Holds one shared composable lambda that renders nothing. composableLambdaInstance wraps the
 * Content singleton, and getContent returns that wrapper. Calling it reaches Content.invoke, which
 * unboxes the changed flags and passes them to render. The key 558334006 appears in the wrapper,
 * in the FunctionKeyMeta annotation and in the trace call, and all three must stay equal.
 */
package com.quameren.desktop.ui.components;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public final class TooltipComposables {
    @NotNull
    public static final TooltipComposables INSTANCE = new TooltipComposables();

    /** Empty composable content. */
    @NotNull
    private static Function2<Composer, Integer, Unit> content = (Function2) ComposableLambdaKt.composableLambdaInstance(
            558334006,
            false,
            TooltipComposables.Content.INSTANCE
    );

    @NotNull
    public final Function2<Composer, Integer, Unit> getContent() {
        return content;
    }

    static final class Content implements Function2 {
        public static final Content INSTANCE = new Content();

        @FunctionKeyMeta(
                key = 558334006,
                startOffset = 6739,
                endOffset = 6741
        )
        @Composable
        @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
        public final void render(Composer $composer, int $changed) {
            ComposerKt.sourceInformation($composer, "C:TooltipComponents.kt#95d0p6");
            // The first argument is false only when the low two bits of $changed equal 2. In that
            // case shouldExecute may return false, and the else branch calls skipToGroupEnd
            // instead of running the body.
            if ($composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(558334006, $changed, -1, "com.quameren.desktop.ui.components.ComposableSingletons$TooltipComponentsKt.lambda$558334006.<anonymous> (TooltipComponents.kt:183)");
                }

                // The body is empty, so the end event follows the start directly. Both calls run
                // only while a trace is in progress, which keeps start and end paired.
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
            } else {
                $composer.skipToGroupEnd();
            }
        }

        @Override
        public Object invoke(Object composer, Object changed) {
            // Unboxes changed through Number, so a non-Number argument throws ClassCastException.
            // The lambda always yields Unit.
            this.render((Composer) composer, ((Number) changed).intValue());
            return Unit.INSTANCE;
        }
    }
}
