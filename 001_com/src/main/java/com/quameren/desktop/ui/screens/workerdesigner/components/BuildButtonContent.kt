/*
 * Fills a button row with either a busy spinner and "Building..." or an icon plus an action label,
 * chosen from the build state and whether the plugin is already installed.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.ui.screens.workerdesigner.BuildState

@Composable
fun RowScope.BuildButtonContent(
    buildState: BuildState,
    isPluginInstalled: Boolean,
    versionLabel: String?
) {
    // Only the Building state shows progress; every other state falls through to the idle branch,
    // where the spinner's place is taken by an icon of the same 18 dp size.
    if (buildState is BuildState.Building) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = MaterialTheme.colorScheme.onPrimary
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("Building...")
    } else {
        // The Refresh icon pairs with "Rebuild" when installed and the Build icon with "Build"
        // otherwise; the description is null because the text beside it names the action.
        Icon(
            imageVector = if (isPluginInstalled) Icons.Default.Refresh else Icons.Default.Build,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        val action = if (isPluginInstalled) "Rebuild" else "Build"
        // A version label is appended after a space, so installed with "v3" gives "Rebuild v3",
        // while a null label leaves just "Rebuild".
        val label = if (versionLabel != null) "$action $versionLabel" else action
        Text(label)
    }
}
