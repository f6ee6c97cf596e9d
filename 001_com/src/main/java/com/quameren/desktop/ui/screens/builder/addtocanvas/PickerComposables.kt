/*
 * Keeps two composable lambdas for the picker worker card as object properties, so every caller
 * reuses the same instances: an outlined "Imported" badge and the icon-plus-text content of an Add
 * button.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas shared by the picker worker card.
 */
internal object PickerComposables {

    val importedLabel: @Composable () -> Unit = {
        Badge(text = "Imported", outlined = true)
    }

    /**
     * The RowScope receiver lets this be passed as a row-based content slot. The icon has a null
     * content description, so the "Add" text alone labels it for accessibility.
     */
    val addButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.size(6.dp))
        Text("Add")
    }
}
