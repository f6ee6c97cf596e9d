/*
 * Supplies fixed, parameterless composable lambdas that the worker card can pass as icon, label
 * and overlay slots. Each lambda is stored once as a val on this singleton, so every read returns
 * the same function instance. Each lambda calls Content on a nested internal object, which emits a
 * single Icon, a single Text or a click-absorbing Box. None of them takes input; the only state is
 * the interaction source remembered inside the Box.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Shared, parameterless composable lambdas used by the worker card.
 */
public object WorkerCardComposables {

    // ── Icons ───────────────────────────────────────────────────────────────
    val widgetsLambda: @Composable () -> Unit = {
        WidgetsIconContent.Content()
    }

    /**
     * Shows the auto-awesome icon as a decorative glyph with no description.
     */
    val autoAwesomeLambda: @Composable () -> Unit = {
        AutoAwesomeIconContent.Content()
    }

    /**
     * Shows the bookmark-add icon as a decorative glyph with no description.
     */
    val bookmarkAddLambda: @Composable () -> Unit = {
        BookmarkAddIconContent.Content()
    }

    /**
     * Of the four icon lambdas, only this one gives its icon a content description, so
     * accessibility services can announce it.
     */
    val actionsIconLambda: @Composable () -> Unit = {
        MoreVertIconContent.Content()
    }

    // ── Labels ──────────────────────────────────────────────────────────────
    val editWithBuilderLambda: @Composable () -> Unit = {
        EditWithBuilderTextContent.Content()
    }

    /**
     * Label slot; it only renders text and knows nothing about navigation.
     */
    val viewInLibraryLambda: @Composable () -> Unit = {
        ViewInLibraryTextContent.Content()
    }

    val saveAsTemplateLambda: @Composable () -> Unit = {
        SaveAsTemplateTextContent.Content()
    }

    /**
     * The label states the unit, so the value beside it is read as seconds.
     */
    val silenceWarningLambda: @Composable () -> Unit = {
        SilenceWarningTextContent.Content()
    }

    /**
     * Label for the choice that keeps the worker's own setting rather than a custom value.
     */
    val workerDefaultLambda: @Composable () -> Unit = {
        WorkerDefaultTextContent.Content()
    }

    val secondsLambda: @Composable () -> Unit = {
        SecondsTextContent.Content()
    }

    // ── Click catcher ───────────────────────────────────────────────────────
    val clickableBoxLambda: @Composable () -> Unit = {
        ClickableBoxContent.Content()
    }

    // ── Micro-Composables (singleton objects, no-arg) ───────────────────────
    /** Widgets icon without a content description. */
    internal object WidgetsIconContent {
        /**
         * A null contentDescription marks the icon as decorative, so accessibility services skip
         * it.
         */
        @Composable fun Content() { Icon(androidx.compose.material.icons.Icons.Default.Widgets, contentDescription = null) }
    }

    /** Auto-awesome icon without a content description. */
    internal object AutoAwesomeIconContent {
        @Composable fun Content() { Icon(androidx.compose.material.icons.Icons.Default.AutoAwesome, contentDescription = null) }
    }

    /** Bookmark-add icon without a content description. */
    internal object BookmarkAddIconContent {
        @Composable fun Content() { Icon(androidx.compose.material.icons.Icons.Default.BookmarkAdd, contentDescription = null) }
    }

    /** Overflow ("Actions") icon. */
    internal object MoreVertIconContent {
        /**
         * This is the only icon here that accessibility services announce, using the spoken text
         * "Actions".
         */
        @Composable fun Content() { Icon(androidx.compose.material.icons.Icons.Default.MoreVert, contentDescription = "Actions") }
    }

    internal object EditWithBuilderTextContent {
        /**
         * A literal English string, so changing it changes the label at every place that uses this
         * lambda.
         */
        @Composable fun Content() { Text("Edit with Builder") }
    }

    internal object ViewInLibraryTextContent {
        @Composable fun Content() { Text("View in Library") }
    }

    internal object SaveAsTemplateTextContent {
        @Composable fun Content() { Text("Save as Template") }
    }

    internal object SilenceWarningTextContent {
        @Composable fun Content() { Text("Silence warning (seconds)") }
    }

    internal object WorkerDefaultTextContent {
        @Composable fun Content() { Text("Worker default") }
    }

    internal object SecondsTextContent {
        /**
         * A bare unit label, meant to sit beside a numeric value.
         */
        @Composable fun Content() { Text("Seconds") }
    }

    /** Invisible [Box] filling its parent that consumes clicks without
     *  showing an indication. */
    internal object ClickableBoxContent {
        /**
         * The empty onClick still makes the Box take clicks inside its bounds, so they do not
         * reach content drawn beneath it. Remember keeps one interaction source across
         * recompositions, and a null indication means no ripple is shown.
         */
        @Composable fun Content() {
            // fillMaxSize makes the Box cover exactly the bounds its parent gives it.
            Box(
                Modifier.fillMaxSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { },
            )
        }
    }
}
