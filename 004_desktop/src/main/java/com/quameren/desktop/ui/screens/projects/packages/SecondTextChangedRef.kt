/*
 * Passes a changed text value straight to the view model's setLocation, unchanged.
 */
package com.quameren.desktop.ui.screens.projects.packages

private fun ImportViewModel.SecondTextChangedRef(name: String) = setLocation(name)
