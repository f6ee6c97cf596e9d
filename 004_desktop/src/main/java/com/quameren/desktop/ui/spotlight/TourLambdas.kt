/*
 * Defines reusable row content that shows the text Done, for a button's content slot.
 */
package com.quameren.desktop.ui.spotlight

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val doneButtonContent: @Composable RowScope.() -> Unit = {
    Text("Done")
}
