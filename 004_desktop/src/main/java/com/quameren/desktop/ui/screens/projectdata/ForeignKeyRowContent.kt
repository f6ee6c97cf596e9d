/*
 * Turns one foreign key of a table schema into a single monospace text line for a lazy-list row,
 * built piece by piece from the key's fields.
 */
package com.quameren.desktop.ui.screens.projectdata

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import com.quameren.desktop.datastore.DatastoreTableSchema

private class ForeignKeyRowContent(private val schema: DatastoreTableSchema) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        val fk = schema.foreignKeys[index]
        val desc = buildString {
            append("${fk.column} → ${fk.referencesTable}")
            // The referenced column is optional; without it the target is just the table, as in
            // user_id → users, and with id it reads user_id → users(id).
            if (fk.referencesColumn != null) append("(${fk.referencesColumn})")
            // The default "NO ACTION" rule is left out of the description.
            if (fk.onDelete != null && fk.onDelete != "NO ACTION") append(" ON DELETE ${fk.onDelete}")
            if (fk.onUpdate != null && fk.onUpdate != "NO ACTION") append(" ON UPDATE ${fk.onUpdate}")
        }
        Text(
            text = desc,
            style = MaterialTheme.typography.labelSmall,
            fontFamily = FontFamily.Monospace,
        )
    }
}
