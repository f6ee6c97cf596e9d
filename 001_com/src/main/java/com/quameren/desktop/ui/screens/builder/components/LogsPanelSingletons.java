/*
 * Holds two shared composable lambdas that draw 18 dp icons for the logs panel's copy and clear
 * actions. Each lambda wraps a stateless singleton Function2 whose invoke unpacks the composer and
 * change flags and then calls content. content emits a Material3 Icon tinted from the current
 * theme's color scheme. Both lambdas are created once when the class loads and handed out through
 * the getters, so every caller receives the same instance.
 */
package com.quameren.desktop.ui.screens.builder.components;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.ContentCopyKt;
import androidx.compose.material.icons.filled.DeleteKt;
import androidx.compose.material3.IconKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;
import androidx.compose.ui.unit.Dp;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public final class LogsPanelSingletons {
    @NotNull
    public static final LogsPanelSingletons INSTANCE = new LogsPanelSingletons();
    @NotNull
    private static Function2<Composer, Integer, Unit> copyLogsLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(913471353,
            false, CopyLogsIcon.INSTANCE);
    @NotNull
    private static Function2<Composer, Integer, Unit> clearLogsLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(-365977054,
            false, ClearLogsIcon.INSTANCE);

    @NotNull
    public final Function2<Composer, Integer, Unit> getCopyLogsLambda() {
        return copyLogsLambda;
    }

    @NotNull
    public final Function2<Composer, Integer, Unit> getClearLogsLambda() {
        return clearLogsLambda;
    }

    /** Error-tinted delete icon for the "Clear Logs" action. */
    static final class ClearLogsIcon implements Function2 {
        /**
         * Has no state, so one shared instance serves every composition.
         */
        public static final ClearLogsIcon INSTANCE = new ClearLogsIcon();

        @FunctionKeyMeta(key = -365977054, startOffset = 6655, endOffset = 6961)
        @Composable
        @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
        public final void content(Composer composer, int changed) {
            // Records source-position information for Compose tooling before anything is emitted.
            ComposerKt.sourceInformation(composer, "C188@6904L11,184@6677L266:LogsPanel.kt#a3ip18");
            // When shouldExecute returns false, the whole body is skipped through skipToGroupEnd
            // and the icon already in the composition stays as it was.
            if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
                // Trace calls come in pairs: a start only while tracing is active, and the
                // matching end checked again after the icon is emitted.
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-365977054, changed, -1,
                            "com.quameren.desktop.ui.screens.builder.components.ComposableSingletons$LogsPanelKt.lambda$-365977054.<anonymous> (LogsPanel.kt:184)");
                }
                ImageVector delete = DeleteKt.getDelete(Icons.INSTANCE.getDefault());
                Modifier modifier = Modifier.Companion;
                int iconSize = 18;
                // Sized to 18 dp and tinted with the theme's error color, so the tint follows the
                // active color scheme; "Clear Logs" is passed as the icon's content description.
                IconKt.Icon_ww6aTOc(delete, "Clear Logs", SizeKt.size_3ABfNKs(modifier, Dp.constructor_impl(iconSize)),
                        MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable).getError_0d7_KjU(), composer,
                        432, 0);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
            } else {
                composer.skipToGroupEnd();
            }
        }

        @Override
        public Object invoke(Object composer, Object changed) {
            content((Composer) composer, ((Number) changed).intValue());
            return Unit.INSTANCE;
        }
    }

    /** Copy icon for the "Copy Logs" action. */
    static final class CopyLogsIcon implements Function2 {
        /**
         * Also stateless and shared.
         */
        public static final CopyLogsIcon INSTANCE = new CopyLogsIcon();

        @FunctionKeyMeta(key = 913471353, startOffset = 5989, endOffset = 6310)
        @Composable
        @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
        public final void content(Composer composer, int changed) {
            ComposerKt.sourceInformation(composer, "C173@6242L11,169@6011L281:LogsPanel.kt#a3ip18");
            // The same skip rule applies: without it, a skipped group would not be closed with
            // skipToGroupEnd.
            if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(913471353, changed, -1,
                            "com.quameren.desktop.ui.screens.builder.components.ComposableSingletons$LogsPanelKt.lambda$913471353.<anonymous> (LogsPanel.kt:169)");
                }
                ImageVector contentCopy = ContentCopyKt.getContentCopy(Icons.INSTANCE.getDefault());
                Modifier modifier = Modifier.Companion;
                int iconSize = 18;
                // Laid out like the clear icon, but tinted with onSurfaceVariant and described as
                // "Copy Logs".
                IconKt.Icon_ww6aTOc(contentCopy, "Copy Logs", SizeKt.size_3ABfNKs(modifier, Dp.constructor_impl(iconSize)),
                        MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable).getOnSurfaceVariant_0d7_KjU(),
                        composer, 432, 0);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
            } else {
                composer.skipToGroupEnd();
            }
        }

        @Override
        public Object invoke(Object composer, Object changed) {
            // A non-Number flag argument fails here with a ClassCastException before any drawing.
            content((Composer) composer, ((Number) changed).intValue());
            return Unit.INSTANCE;
        }
    }
}
