/*
 * Renders syntax-highlighted code as selectable text and adds a "Copy All" entry to its text
 * context menu, which copies the whole code string to the clipboard and then closes the menu.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.text.contextmenu.builder.item
import androidx.compose.foundation.text.contextmenu.modifier.appendTextContextMenuComponents
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.quameren.desktop.ui.navigation.copyToClipboard

/**
 * The opt-in covers the experimental Compose text context menu builder used below.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SelectableCode(
    code: String,
    horizontalScrollState: ScrollState,
) {
    SelectionContainer(
        modifier = Modifier.appendTextContextMenuComponents {
            // This copies the full code argument, not the current selection.
            item(
                key = CopyAllCodeContextMenuKey,
                label = "Copy All",
                onClick = {
                    copyToClipboard(code)
                    close()
                },
            )
        },
    ) {
        // The caller's scroll state is passed through, so the caller keeps control of horizontal
        // scrolling.
        SyntaxHighlightedCodeContent(
            code = code,
            horizontalScrollState = horizontalScrollState,
        )
    }
}
