/*
 * Renders the stored title as a Badge, passing true as its second argument.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas

import androidx.compose.runtime.Composable

class ListingTitleContent(
    private val title: String,
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        Badge(title, true)
    }
}
