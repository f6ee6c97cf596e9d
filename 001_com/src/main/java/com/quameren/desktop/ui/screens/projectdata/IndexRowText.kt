/*
 * Renders one entry of the schema's indexes list as a single small text line, picked by the
 * position the lazy list passes in.
 */
package com.quameren.desktop.ui.screens.projectdata

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quameren.desktop.datastore.SchemaInfo

class IndexRowText(
    private val schema: SchemaInfo?,
) {
    @Composable
    fun renderItem(
        scope: LazyItemScope,
        index: Int,
    ) {
        val ms = schema!!.indexes[index]
        // The line holds the version, the title, a "(destructive)" suffix only when the entry is
        // flagged, and then the columns joined by joinColumns.
        Text(
            "v${ms.version} — ${ms.title}${if (ms.destructive) " (destructive)" else ""} · ${
                joinColumns(
                    ms.columns,
                )
            }",
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
