/*
 * A zero-argument callback that hands the table's name to onSelect; both must be non-null when it
 * is invoked.
 */
package com.quameren.desktop.ui.screens.projectdata

import com.quameren.desktop.datastore.TableInfo

class SelectTableAction(
    private val onSelect: ((String?) -> Unit)?,
    private val table: TableInfo?,
) : () -> Unit {
    override fun invoke() {
        onSelect!!.invoke(table!!.name)
    }
}
