/*
 * Keeps the spotlight overlay's skip, previous and next button content as stored lambdas, so every
 * use passes the same instance instead of building a new one.
 */
package com.quameren.desktop.ui.tour

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas shared by the spotlight overlay.
 */
object SpotlightSingletons {
    val skipTourIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Skip tour", Modifier.size(18.dp))
    }

    /**
     * The skip and previous icons carry content descriptions because they appear without text.
     */
    val previousIconLambda: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Previous", Modifier.size(20.dp))
    }

    /**
     * The RowScope receiver lets this lambda serve as a button's content. Its arrow gets a null
     * description because the "Next" text already labels the button.
     */
    val nextButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Next")
        Spacer(Modifier.width(4.dp))
        Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(18.dp))
    }
}
