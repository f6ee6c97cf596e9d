/*
 * Forwards a boolean flag to the view model's setImporting and returns its result.
 */
package com.quameren.desktop.ui.screens.projects.packages

private fun ImportViewModel.FlagChangedRef(on: Boolean) = setImporting(on)
