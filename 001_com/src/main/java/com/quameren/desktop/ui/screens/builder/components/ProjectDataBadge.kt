/*
 * Turns a worker's three-state Project DB flag (true, false or null) into an optional badge label
 * and a description, and draws that label as a small rounded chip. labelFor and descriptionFor
 * handle the same three cases, and ProjectDataBadge composes only when labelFor returns text.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Badge label for a worker's Project DB access: shown when the worker declares access,
 * hidden when it declares none, and marked unknown when that could not be determined.
 */
fun labelFor(declaresDatastore: Boolean?): String? = when (declaresDatastore) {
    true -> "Project DB"
    false -> null
    null -> "Project DB: unknown"
}

/**
 * Unlike labelFor, this returns text for every case, including false.
 */
fun descriptionFor(declaresDatastore: Boolean?): String = when (declaresDatastore) {
    true -> "This worker declares read/write access to the project's shared datastore."
    false -> "This worker does not declare Project DB access."
    null -> "Tessera could not read this worker's metadata, so its Project DB access is unknown."
}

@Composable
fun ProjectDataBadge(
    declaresDatastore: Boolean?,
    workerTypeKnown: Boolean = true,
    modifier: Modifier = Modifier
) {
    // An unknown worker type suppresses the badge entirely, even when declaresDatastore is null.
    if (!workerTypeKnown) return
    // A false flag gives a null label, so nothing is composed.
    val text = labelFor(declaresDatastore) ?: return
    Text(
        text = text,
        modifier = modifier
            .background(
                color = MaterialTheme.colorScheme.secondaryContainer,
                shape = RoundedCornerShape(4.dp)
            )
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        style = MaterialTheme.typography.labelSmall
    )
}
