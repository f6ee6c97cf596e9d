/*
 * Renders a full-width sidebar row with a one-line heading and, only when a text is given, an
 * action button beside it. A null text shows as "Unowned" and gets no button. The button passes
 * the text to onSelect and is disabled while the state reports a summary target. Its content comes
 * from a shared lambda in ProjectDataComposables.
 */
package com.quameren.desktop.ui.screens.projectdata

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quameren.desktop.ui.screens.workflow.ProjectDataState

class SidebarItem(
    private val text: String?,
    private val onSelect: ((String?) -> Unit)?,
    private val state: ProjectDataState?,
) {
    @Composable
    fun renderSidebarItem(scope: LazyItemScope) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Weight 1 makes the heading take the width the button leaves free, and long text is
            // cut with an ellipsis.
            Text(
                text = text ?: "Unowned",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (text != null) {
                // onSelect and state are dereferenced only inside this branch, so a row without
                // text needs neither of them.
                TextButton(
                    onClick = { invokeCallback(onSelect!!, text) },
                    enabled = !state!!.hasSummaryTarget(),
                    content = ProjectDataComposables.instance.getRowLambda5(),
                )
            }
        }
    }

    private fun invokeCallback(
        callback: (String?) -> Unit,
        value: String,
    ) {
        callback.invoke(value)
    }
}
