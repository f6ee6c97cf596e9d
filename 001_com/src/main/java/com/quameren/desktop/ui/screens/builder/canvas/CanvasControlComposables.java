/*
 * Holds two composable lambdas as singletons, so composition receives the same function objects on
 * every call. Each one is created once, during class initialisation, by wrapping FirstContent or
 * SecondContent with composableLambdaInstance. The key passed for each is the same key that class
 * carries in its FunctionKeyMeta, and the getters return the stored instance unchanged.
 */
package com.quameren.desktop.ui.screens.builder.canvas;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public final class CanvasControlComposables {
    @NotNull
    public static final CanvasControlComposables INSTANCE = new CanvasControlComposables();
    @NotNull
    private static Function2<Composer, Integer, Unit> firstContent = (Function2) ComposableLambdaKt.composableLambdaInstance(-431512919, false, FirstContent.INSTANCE);
    @NotNull
    private static Function2<Composer, Integer, Unit> secondContent = (Function2) ComposableLambdaKt.composableLambdaInstance(613231854, false, SecondContent.INSTANCE);

    @NotNull
    public final Function2<Composer, Integer, Unit> getFirstContent() {
        return firstContent;
    }

    @NotNull
    public final Function2<Composer, Integer, Unit> getSecondContent() {
        return secondContent;
    }
}
