/*
 * Displays a code string as highlighted monospace text that scrolls sideways with a
 * caller-supplied scroll state, so long lines run off to the right instead of wrapping.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SyntaxHighlightedCodeContent(
    code: String,
    horizontalScrollState: ScrollState,
) {
    val highlightedCode = highlightKotlinCode(code)

    Text(
        text = highlightedCode,
        modifier = Modifier
            .horizontalScroll(horizontalScrollState)
            .padding(start = 16.dp, end = 16.dp),
        fontFamily = FontFamily.Monospace,
        fontSize = 13.sp,
        lineHeight = 20.sp,
    )
}
