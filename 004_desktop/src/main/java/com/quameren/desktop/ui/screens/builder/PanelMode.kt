package com.quameren.desktop.ui.screens.builder

/** What the Project DB panel shows of the selected table. */
enum class PanelMode {
    ROWS,
    SCHEMA,
    CHANGES,
}

/** The tab of the Project DB screen: the same three views of the selected table. */
typealias ProjectDataTableTab = PanelMode
