/*
 * Renders one foreign key of the schema as a single monospaced line, picked by the index the lazy
 * list supplies.
 */
package com.quameren.desktop.ui.screens.projectdata

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import com.quameren.desktop.datastore.SchemaInfo

class SchemaRowText(
    private val schema: SchemaInfo?,
) {
    @Composable
    fun renderItem(
        scope: LazyItemScope,
        index: Int,
    ) {
        val fk = schema!!.foreignKeys[index]
        val fkLine: String =
            buildString {
                append(fk.column)
                append(" → ")
                append(fk.referencesTable)
                // The referenced column is added in parentheses only when it is present.
                fk.referencesColumn?.let { c -> append("(").append(c).append(")") }
                // Null or "NO ACTION" rules are left out, so onDelete CASCADE with onUpdate NO
                // ACTION ends the line with " ON DELETE CASCADE" alone.
                fk.onDelete?.takeIf { it != "NO ACTION" }?.let { d -> append(" ON DELETE ").append(d) }
                fk.onUpdate?.takeIf { it != "NO ACTION" }?.let { u -> append(" ON UPDATE ").append(u) }
            }
        Text(
            fkLine,
            style = MaterialTheme.typography.labelSmall,
            fontFamily = FontFamily.Monospace,
        )
    }
}
