/*
 * Renders a table's name as one text label, lowercased and then with only its first character
 * uppercased.
 */
package com.quameren.desktop.ui.screens.projectdata

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quameren.desktop.ui.screens.workflow.TableView

class CapitalizedLabel(
    private val table: TableView?,
) {
    @Composable
    fun renderLabel() {
        val s = table!!.name
        // For example, "ORDERS" shows as "Orders".
        Text(
            text = s.lowercase().replaceFirstChar { it.uppercase() },
        )
    }
}
