/*
 * Holds, in one shared instance, a composable lambda that wraps AiConnectionPillContent under the
 * same key its render uses, created once when the class loads and handed out unchanged by its
 * getter.
 */
package com.quameren.desktop.ui.navigation;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public final class AiConnectionPillComposables {

    @NotNull
    public static final AiConnectionPillComposables INSTANCE = new AiConnectionPillComposables();

    @NotNull
    private static Function2<Composer, Integer, Unit> lambda$2090722809 = (Function2) ComposableLambdaKt.composableLambdaInstance(2090722809, false, AiConnectionPillContent.INSTANCE);

    @NotNull
    public final Function2<Composer, Integer, Unit> getLambda$2090722809() {
        return lambda$2090722809;
    }
}
