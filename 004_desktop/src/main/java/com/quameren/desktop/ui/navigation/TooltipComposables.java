/*
 * Shares one composable lambda built from TooltipContent under the same key its render uses,
 * created once at class load and returned by getLambda$558334006, so every caller gets the same
 * instance.
 */
package com.quameren.desktop.ui.navigation;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public final class TooltipComposables {

    @NotNull
    public static final TooltipComposables INSTANCE = new TooltipComposables();

    @NotNull
    private static Function2<Composer, Integer, Unit> lambda$558334006 = (Function2) ComposableLambdaKt.composableLambdaInstance(558334006, false, TooltipContent.INSTANCE);

    @NotNull
    public final Function2<Composer, Integer, Unit> getLambda$558334006() {
        return lambda$558334006;
    }
}
