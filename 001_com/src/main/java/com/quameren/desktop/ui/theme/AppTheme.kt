/*
 * Wraps app content in a Material 3 theme. A single boolean picks the color scheme, and the
 * typography is always the shared AppTypography value. The two schemes are built once as private
 * top-level values from the same package-level colors. AppTheme only chooses between them and
 * forwards the content lambda to MaterialTheme. Because both schemes receive identical values,
 * switching darkTheme changes only the roles this file leaves unset.
 */
package com.quameren.desktop.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// Light and dark schemes are built from the same palette.
private val lightScheme: ColorScheme = lightColorScheme(
    primary = primaryColor,
    onPrimary = onPrimaryColor,
    primaryContainer = primaryContainerColor,
    onPrimaryContainer = onPrimaryContainerColor,
    inversePrimary = inversePrimaryColor,
    secondary = secondaryColor,
    onSecondary = onSecondaryColor,
    secondaryContainer = secondaryContainerColor,
    onSecondaryContainer = onSecondaryContainerColor,
    tertiary = tertiaryColor,
    onTertiary = onTertiaryColor,
    tertiaryContainer = tertiaryContainerColor,
    onTertiaryContainer = onTertiaryContainerColor,
    background = backgroundColor,
    onBackground = onBackgroundColor,
    surface = surfaceColor,
    onSurface = onSurfaceColor,
    surfaceVariant = surfaceVariantColor,
    onSurfaceVariant = onSurfaceVariantColor,
    inverseSurface = inverseSurfaceColor,
    inverseOnSurface = inverseOnSurfaceColor,
    error = errorColor,
    onError = onErrorColor,
    errorContainer = errorContainerColor,
    onErrorContainer = onErrorContainerColor,
    outline = outlineColor,
    outlineVariant = outlineVariantColor,
    surfaceContainer = surfaceContainerColor,
    surfaceContainerHigh = surfaceContainerHighColor,
    surfaceContainerHighest = surfaceContainerHighestColor,
    surfaceContainerLow = surfaceContainerLowColor,
    surfaceContainerLowest = surfaceContainerLowestColor,
)

/**
 * Every role passed here matches lightScheme one for one, so light and dark render the same for
 * these roles. Roles left out, such as scrim, surfaceDim or surfaceBright, fall back to
 * darkColorScheme's own defaults. A new palette role has to be added to both builders, or the two
 * schemes will differ in that role.
 */
private val darkScheme: ColorScheme = darkColorScheme(
    primary = primaryColor,
    onPrimary = onPrimaryColor,
    primaryContainer = primaryContainerColor,
    onPrimaryContainer = onPrimaryContainerColor,
    inversePrimary = inversePrimaryColor,
    secondary = secondaryColor,
    onSecondary = onSecondaryColor,
    secondaryContainer = secondaryContainerColor,
    onSecondaryContainer = onSecondaryContainerColor,
    tertiary = tertiaryColor,
    onTertiary = onTertiaryColor,
    tertiaryContainer = tertiaryContainerColor,
    onTertiaryContainer = onTertiaryContainerColor,
    background = backgroundColor,
    onBackground = onBackgroundColor,
    surface = surfaceColor,
    onSurface = onSurfaceColor,
    surfaceVariant = surfaceVariantColor,
    onSurfaceVariant = onSurfaceVariantColor,
    inverseSurface = inverseSurfaceColor,
    inverseOnSurface = inverseOnSurfaceColor,
    error = errorColor,
    onError = onErrorColor,
    errorContainer = errorContainerColor,
    onErrorContainer = onErrorContainerColor,
    outline = outlineColor,
    outlineVariant = outlineVariantColor,
    surfaceContainer = surfaceContainerColor,
    surfaceContainerHigh = surfaceContainerHighColor,
    surfaceContainerHighest = surfaceContainerHighestColor,
    surfaceContainerLow = surfaceContainerLowColor,
    surfaceContainerLowest = surfaceContainerLowestColor,
)

/**
 * Callers get the light scheme unless they pass darkTheme = true; nothing here reads the system
 * dark-mode setting.
 */
@Composable
fun AppTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The scheme is a plain if over two prebuilt values, so recomposition does not build a new
    // ColorScheme.
    MaterialTheme(
        colorScheme = if (darkTheme) darkScheme else lightScheme,
        typography = AppTypography,
        content = content,
    )
}
