/*
 * Root composable: it renders the app content inside AppTheme, or skips when the change flags
 * allow, and registers recomposeApp so Compose can call App again later.
 */
package com.quameren.desktop;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import com.quameren.desktop.ui.theme.AppTheme;

import kotlin.Unit;

import org.jetbrains.annotations.Nullable;

/* compiled from: App.kt */
public final class AppKt {

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = 1628811224, startOffset = 631, endOffset = 1344)
    public static final void App(@Nullable Composer composer, final int $changed) {
        Composer $composer2 = composer.startRestartGroup(1628811224);
        ComposerKt.sourceInformation($composer2, "C(App)18@647L695:App.kt#7esad4");
        // The body runs only when shouldExecute allows it for these flags; otherwise the else
        // branch skips the whole group and keeps what was already emitted.
        if ($composer2.shouldExecute($changed != 0, $changed & 1)) {
            // Trace start and end use the same guard, so they only pair up while tracing is
            // active.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1628811224, $changed, -1, "com.quameren.desktop.App (App.kt:17)");
            }
            AppTheme.ThemeContent(false, AppComposables.INSTANCE.getAppContent(), $composer2, 48, 1);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer2.skipToGroupEnd();
        }
        ScopeUpdateScope endRestartGroup = $composer2.endRestartGroup();
        // The lambda casts its first argument to the Composer and its second to the int flags,
        // whatever their names say.
        if (endRestartGroup != null) {
            endRestartGroup.updateScope((compositionObject, newComposer) -> recomposeApp($changed, (Composer) compositionObject, ((Integer) newComposer).intValue()));
        }
    }

    private static final Unit recomposeApp(int changed, Composer $composer, int $changed) {
        // Sets the lowest bit on the captured flags before calling App again; the $changed passed
        // in here is not used.
        App($composer, RecomposeScopeImplKt.updateChangedFlags(changed | 1));
        return Unit.INSTANCE;
    }
}
