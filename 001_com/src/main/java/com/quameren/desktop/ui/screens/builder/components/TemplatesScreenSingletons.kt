/*
 * Gathers the templates screen's row and icon composables on a single object. Each property wraps
 * a call to the content lambda of another object. RowScope-receiver lambdas are exposed here as
 * ordinary one-parameter functions, and the scope is forwarded unchanged.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the templates screen.
internal object TemplatesScreenSingletons {
    /**
     * The caller passes the RowScope as it, and content(it) supplies that scope as the receiver.
     * This lets the receiver type and the plain function type interoperate.
     */
    val rowContentLambda: @Composable (RowScope) -> Unit = { RowContentLambda.content(it) }
    val cancelRowLambda: @Composable (RowScope) -> Unit = { CancelRowLambda.content(it) }
    /**
     * No-argument wrappers just invoke the target lambda. Each wrapper is created once, when the
     * object is first initialized.
     */
    val boxedIconLambda: @Composable () -> Unit = { BoxedIconLambda.content() }
    val deleteTextLambda: @Composable (RowScope) -> Unit = { DeleteTextLambda.content(it) }
    val cancelTextLambda: @Composable (RowScope) -> Unit = { CancelTextLambda.content(it) }
    val templateContentLambda: @Composable () -> Unit = { TemplateContentLambda.content() }
    val centeredIconLambda: @Composable () -> Unit = { CenteredIconLambda.content() }
    val deleteWorkflowIconLambda: @Composable () -> Unit = { DeleteWorkflowIconLambda.content() }
    val addToCanvasRowLambda: @Composable (RowScope) -> Unit = { AddToCanvasRowLambda.content(it) }
    val templateIconLambda: @Composable () -> Unit = { TemplateIconLambda.content() }
    val deleteTemplateIconLambda: @Composable () -> Unit = { DeleteTemplateIconLambda.content() }

    val templateRowLambda: @Composable (RowScope) -> Unit = { TemplateRowLambda.content(it) }
}
