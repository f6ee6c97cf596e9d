/*
 * Holds prebuilt composable lambdas for icons, button labels and status lines as properties of one
 * object, so each property is created once and every caller gets that same instance. Several
 * properties draw identical content but are still separate lambda objects. Which of the duplicates
 * a caller passes makes no visible difference.
 */
package com.quameren.desktop.ui.screens.overview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared, state-free composable lambdas used by the recordings screen.
object RecordingsScreenSingletons {
    /**
     * Draws the close icon with a fixed white tint, so it ignores the surrounding content color.
     */
    val closeIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
    }

    /**
     * Draws nothing and can be passed where a composable slot must be filled.
     */
    val blankLambda: @Composable () -> Unit = {
    }

    /**
     * The RowScope receiver lets this lambda fill Row-scoped content slots, as the other text-only
     * properties below do.
     */
    val laterActionLambda: @Composable RowScope.() -> Unit = {
        Text("Later")
    }

    val downloadActionLambda: @Composable RowScope.() -> Unit = {
        Text("Download")
    }

    val emptyLambda: @Composable () -> Unit = {
    }

    val deleteActionLambda: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    val laterButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Later")
    }

    val downloadLambda: @Composable RowScope.() -> Unit = {
        Text("Download")
    }

    val deleteButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    /**
     * Sets an explicit 18 dp size rather than the icon's default size; it matches deleteIconLambda
     * below.
     */
    val recordingDeleteIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Delete recording",
            modifier = Modifier.size(18.dp),
        )
    }

    val downloadButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Download")
    }

    val deleteConfirmLambda: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    val backIconLambda: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * Labels a retry action in a Row-scoped slot.
     */
    val trailingRowLambda: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }

    /**
     * Passes null as the second argument of statusText, as gettingReadyLambda below does.
     */
    val savingLambda: @Composable () -> Unit = {
        statusText("Saving the recording…", null)
    }

    val gettingReadyLambda: @Composable () -> Unit = {
        statusText("Getting ready…", null)
    }

    val laterLambda: @Composable RowScope.() -> Unit = {
        Text("Later")
    }

    val deleteIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Delete recording",
            modifier = Modifier.size(18.dp),
        )
    }

    val deleteLambda: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }
}
