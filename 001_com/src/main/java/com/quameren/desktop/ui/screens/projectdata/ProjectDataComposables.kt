/*
 * Keeps fixed labels and icons for the project data screen as composable lambdas in object fields,
 * so call sites pass a prebuilt instance instead of an inline lambda. Each receiver type sets
 * where a lambda fits: RowScope for row slots such as button content, LazyItemScope for lazy list
 * items, and none for plain slots.
 */
package com.quameren.desktop.ui.screens.projectdata

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ProjectDataComposables {
    /**
     * Each val is built once, when the object is first used, and then shared by every caller.
     */
    internal val checkIntegrityLabel: @Composable RowScope.() -> Unit = { Text("Check integrity") }

    /**
     * The second argument is the content description that accessibility services announce for the
     * icon.
     */
    internal val refreshIcon: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Refresh, "Refresh Project DB", Modifier.size(18.dp))
    }

    internal val deleteReceiptPrompt: @Composable RowScope.() -> Unit = {
        Text("Which receipt to delete?")
    }

    internal val emptyReceiptsMessage: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
        Text("No purge receipts found in App Data. Never run — search in app data.")
    }

    /**
     * It has no receiver, so it fits a plain composable slot rather than a row or a list item.
     */
    internal val previousPageIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ChevronLeft, contentDescription = "Previous page")
    }

    /**
     * This shares sectionHeader with foreignKeysHeader, so both headers change together.
     */
    internal val indexesHeader: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
        sectionHeader("Indexes")
    }

    internal val foreignKeysHeader: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
        sectionHeader("Foreign keys")
    }

    internal val runFolderLabel: @Composable RowScope.() -> Unit = {
        Text("Run folder", style = MaterialTheme.typography.labelSmall)
    }

    internal val receiptLabel: @Composable RowScope.() -> Unit = {
        Text("Receipt", style = MaterialTheme.typography.labelSmall)
    }

    internal val resetDeleteLabel: @Composable RowScope.() -> Unit = {
        Text("Reset and delete data")
    }

    internal val dismissLabel: @Composable RowScope.() -> Unit = {
        Text("Dismiss", style = MaterialTheme.typography.labelSmall)
    }
}
