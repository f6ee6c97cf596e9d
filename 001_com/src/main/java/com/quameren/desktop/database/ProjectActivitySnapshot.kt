/*
 * Immutable value naming an item by kind and id, with its title and a fingerprint string.
 */
package com.quameren.desktop.database

data class ProjectActivitySnapshot(
    val kind: String,
    val itemId: String,
    val title: String,
    val fingerprint: String,
)
