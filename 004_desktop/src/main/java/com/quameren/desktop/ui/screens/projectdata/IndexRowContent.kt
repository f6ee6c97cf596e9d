/*
 * Shows one applied migration from a table schema per lazy-list row as a single small text line.
 */
package com.quameren.desktop.ui.screens.projectdata

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quameren.desktop.datastore.DatastoreTableSchema

internal class IndexRowContent(private val schema: DatastoreTableSchema) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        val m = schema.appliedMigrations[index]
        Text(
            "v${m.version} — ${m.description}" +
                (if (m.destructive) " (destructive)" else "") +
                " · ${formatDateTime(m.appliedAt)}",
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
