/*
 * Wraps the highlighted code view in a selectable container whose text context menu gains a Copy
 * All entry. The entry builder is remembered per code value, so a new code string produces a new
 * builder that copies the text now shown.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope
import androidx.compose.foundation.text.contextmenu.builder.item
import androidx.compose.foundation.text.contextmenu.modifier.appendTextContextMenuComponents
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.quameren.desktop.ui.navigation.copyToClipboard

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SyntaxHighlightedCodeMenu(
    code: String,
    horizontalScrollState: ScrollState,
) {
    val contextMenuEntries = remember(code) {
        { scope: TextContextMenuBuilderScope ->
            scope.item(CopyAllCodeContextMenuKey, "Copy All") {
                // Copies the whole code string whatever the current selection covers, then close()
                // dismisses the menu.
                copyToClipboard(code)
                close()
            }
        }
    }

    SelectionContainer(
        modifier = Modifier.appendTextContextMenuComponents(contextMenuEntries),
    ) {
        SyntaxHighlightedCodeContent(
            code = code,
            horizontalScrollState = horizontalScrollState,
        )
    }
}
