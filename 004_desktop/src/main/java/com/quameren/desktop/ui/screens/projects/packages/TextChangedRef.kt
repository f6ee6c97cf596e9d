/*
 * Forwards a changed name straight to the view model's setProjectName, unchanged.
 */
package com.quameren.desktop.ui.screens.projects.packages

private fun ImportViewModel.TextChangedRef(name: String) = setProjectName(name)
