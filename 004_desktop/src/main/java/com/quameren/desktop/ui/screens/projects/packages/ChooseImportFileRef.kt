/*
 * Forwards to chooseImportFile under a file-private name, returning its result unchanged.
 */
package com.quameren.desktop.ui.screens.projects.packages

private fun ChooseImportFileRef() = chooseImportFile()
