/*
 * Calls reset on the import view model and returns whatever reset returns.
 */
package com.quameren.desktop.ui.screens.projects.packages

private fun ImportViewModel.ImportActionRef() = reset()
