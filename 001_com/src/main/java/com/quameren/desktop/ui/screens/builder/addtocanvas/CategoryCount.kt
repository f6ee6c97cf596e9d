/*
 * Holds a category name together with an integer count for it.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas

data class CategoryCount(
    val category: String,
    val count: Int
)
