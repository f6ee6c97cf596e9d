/*
 * Holds fixed composable content for the recordings screen as properties of a singleton object, so
 * each lambda is built once when the object initializes and the same instance is returned on every
 * read. Lambdas without a receiver fit icon or indicator slots, while those with a RowScope
 * receiver emit children that a row lays out left to right. Labels are either fixed English
 * literals or strings looked up by key through P.Translations. Two lambdas branch on
 * PlatformInfo.isDesktop each time they compose, so one reference gives different content per
 * platform.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Composable lambdas shared by the recordings screen, each created once.
object RecordingsScreenLambdas {

    /**
     * The saving and getting-ready labels differ only in their text; both pass null as PlayLabel's
     * second argument.
     */
    val savingLambda: @Composable () -> Unit = { PlayLabel("Saving the recording…", null) }

    val gettingReadyLambda: @Composable () -> Unit = { PlayLabel("Getting ready…", null) }

    /**
     * Emits nothing, so a slot that requires content can be filled and still stay visually empty.
     */
    val placeholderLambda: @Composable () -> Unit = {}

    /**
     * The RowScope receiver matches row-shaped content slots, such as the content parameter of a
     * Material3 Button.
     */
    val laterLambda: @Composable RowScope.() -> Unit = { Text("Later") }

    val deleteLambda: @Composable RowScope.() -> Unit = { Text("Delete") }

    val rowActionLambda: @Composable RowScope.() -> Unit = { Text("Speech text") }

    val deleteIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, "Delete recording", Modifier.size(18.dp))
    }

    /**
     * The tint is fixed to white instead of following the surrounding content color.
     */
    val closeIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Close", tint = Color.White)
    }

    val downloadLambda: @Composable RowScope.() -> Unit = { Text("Download") }

    /**
     * The auto-mirrored arrow flips direction in right-to-left layouts.
     */
    val backIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }

    val progressIndicatorLambda: @Composable () -> Unit = { CircularProgressIndicator(strokeWidth = 2.dp) }

    /**
     * Lowercases the translated title and then capitalizes only its first character, so "MY
     * RECORDINGS" becomes "My recordings".
     */
    val screenTitleLambda: @Composable () -> Unit = {
        Text(
            P.Translations.get("recordings.title")
                .lowercase()
                .replaceFirstChar { it.uppercase() },
        )
    }

    /**
     * Row children are placed in order, so the Spacer is what puts a 6dp gap between the two
     * buttons.
     */
    val actionRowLambda: @Composable RowScope.() -> Unit = {
        P.CleanButton(
            P.Translations.get("common.cancel"),
            P.Icons.Close,
        )
        Spacer(Modifier.width(6.dp))
        P.DanhaButton(
            text = P.Translations.get("recordings.save"),
            enabled = true,
        )
    }

    val footerLambda: @Composable RowScope.() -> Unit = {
        P.CleanButton(P.Translations.get("common.later"))
        P.DanhaButton(
            text = P.Translations.get("recordings.download_to_device"),
            leadingIcon = P.Icons.Download,
            fill = true,
            enabled = true,
        )
    }

    /**
     * Desktop gets the send label with the upload icon; every other platform gets the save label
     * with the download icon.
     */
    val confirmButtonLambda: @Composable RowScope.() -> Unit = {
        if (PlatformInfo.isDesktop) {
            P.DanhaButton(
                text = P.Translations.get("recordings.send_to_device"),
                leadingIcon = P.Icons.UploadDevice,
                fill = true,
            )
        } else {
            P.DanhaButton(
                text = P.Translations.get("recordings.save_to_device"),
                leadingIcon = P.Icons.Download,
                fill = true,
            )
        }
    }

    /**
     * On non-desktop platforms this emits nothing, leaving the trailing area empty.
     */
    val trailingIconLambda: @Composable RowScope.() -> Unit = {
        if (PlatformInfo.isDesktop) {
            Icon(
                P.Icons.SendToDevice,
                P.Translations.get("recordings.send_to_device"),
                tint = P.Colors.Blue,
                modifier = Modifier.size(20.dp),
            )
        }
    }

    val saveButtonLambda: @Composable RowScope.() -> Unit = {
        P.DanhaButton(
            text = P.Translations.get("common.save"),
            enabled = true,
        )
    }

    /**
     * The Spacer comes after the button, so anything that follows in the same row starts 6dp
     * later.
     */
    val cancelButtonLambda: @Composable RowScope.() -> Unit = {
        P.CleanButton(P.Translations.get("common.cancel"))
        Spacer(Modifier.width(6.dp))
    }

    val headerLambda: @Composable RowScope.() -> Unit = {
        P.HeaderPill {
            Text(
                "Transcription failed",
                color = P.Colors.Danger,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(P.Translations.get("recordings.delete"), Modifier.weight(1f))
    }
}
