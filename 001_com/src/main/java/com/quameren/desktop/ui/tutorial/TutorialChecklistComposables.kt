/*
 * Keeps three reusable pieces of icon content for the tutorial checklist panel as lambdas in one
 * object. Each lambda is created once and can be passed wherever a matching composable slot is
 * expected.
 */
package com.quameren.desktop.ui.tutorial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Composable content lambdas used by the tutorial checklist panel. */
internal object TutorialChecklistComposables {
    /**
     * The null description keeps this icon out of accessibility output. Padding is applied before
     * size, so the 12dp start gap sits outside the 22dp icon. The primary tint follows whichever
     * scheme the enclosing theme provides.
     */
    val taskAltIcon: (@Composable () -> Unit) = {
        Icon(
            imageVector = Icons.Default.TaskAlt,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 12.dp)
                .size(22.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * This is the only one of the three lambdas with a content description, because nothing else
     * in it labels the close action.
     */
    val closeIcon: (@Composable () -> Unit) = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close tutorial",
        )
    }

    /**
     * The RowScope receiver means it can only be invoked inside a Row-based slot, such as a
     * button's content. It lays out a 16dp icon, a 6dp gap and the label.
     */
    val showRow: (@Composable RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Visibility,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text("Show")
    }
}
