/*
 * Singleton key identifying the Copy All entry in the code context menu.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

internal data object CopyAllCodeContextMenuKey
