/*
 * Keeps a fixed palette of eight Compose colors, built once from packed long color values and
 * boxed so they can sit in a List.
 */
package com.quameren.desktop.ui.screens.workflow;

import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.ColorKt;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public final class WorkerColors {
    /**
     * The list has exactly eight entries, so any index a caller uses must fall between 0 and 7.
     */
    @NotNull
    private static final List<Color> colors = CollectionsKt.listOf(
        Color.box_impl(ColorKt.Color(4283215696L)),
        Color.box_impl(ColorKt.Color(4280391411L)),
        Color.box_impl(ColorKt.Color(4294940672L)),
        Color.box_impl(ColorKt.Color(4288423856L)),
        Color.box_impl(ColorKt.Color(4293467747L)),
        Color.box_impl(ColorKt.Color(4278238420L)),
        Color.box_impl(ColorKt.Color(4291681337L)),
        Color.box_impl(ColorKt.Color(4286141768L))
    );

    @NotNull
    public static List<Color> getColors() {
        return colors;
    }
}
