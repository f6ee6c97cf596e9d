/*
 * Draws a plus icon whose spoken label changes with a count fixed at construction.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class AddIconLambda(
    private val count: Int
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Counts 0 to 4 read as an add action; 5 or more, e.g. 7, report the limit instead, while
        // the icon stays the same.
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = if (count < 5) "Add dashboard" else "Dashboard limit reached"
        )
    }
}
