/*
 * Holds a title and its text as one immutable value with data-class equality.
 */
package com.quameren.desktop.ui.screens.projectimport

data class SourceView(val title: String, val text: String)
