package com.quameren.desktop.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color

/*
 * Named roles of the app's Material palette, read by AppTheme. The packed values stand in
 * ThemeColors (Java), whose first 32 constants follow the Material role order below.
 */

/** Turns a packed Compose color as Java sees it (a long) back into a [Color]. */
internal fun themeColor(packed: Long): Color = Color(packed.toULong())

val primaryColor: Color = themeColor(ThemeColors.getColor1())
val onPrimaryColor: Color = themeColor(ThemeColors.getColor2())
val primaryContainerColor: Color = themeColor(ThemeColors.getColor3())
val onPrimaryContainerColor: Color = themeColor(ThemeColors.getColor4())
val secondaryColor: Color = themeColor(ThemeColors.getColor5())
val onSecondaryColor: Color = themeColor(ThemeColors.getColor6())
val secondaryContainerColor: Color = themeColor(ThemeColors.getColor7())
val onSecondaryContainerColor: Color = themeColor(ThemeColors.getColor8())
val tertiaryColor: Color = themeColor(ThemeColors.getColor9())
val onTertiaryColor: Color = themeColor(ThemeColors.getColor10())
val tertiaryContainerColor: Color = themeColor(ThemeColors.getColor11())
val onTertiaryContainerColor: Color = themeColor(ThemeColors.getColor12())
val errorColor: Color = themeColor(ThemeColors.getColor13())
val onErrorColor: Color = themeColor(ThemeColors.getColor14())
val errorContainerColor: Color = themeColor(ThemeColors.getColor15())
val onErrorContainerColor: Color = themeColor(ThemeColors.getColor16())
val backgroundColor: Color = themeColor(ThemeColors.getColor17())
val onBackgroundColor: Color = themeColor(ThemeColors.getColor18())
val surfaceColor: Color = themeColor(ThemeColors.getColor19())
val onSurfaceColor: Color = themeColor(ThemeColors.getColor20())
val surfaceVariantColor: Color = themeColor(ThemeColors.getColor21())
val onSurfaceVariantColor: Color = themeColor(ThemeColors.getColor22())
val surfaceContainerLowestColor: Color = themeColor(ThemeColors.getColor23())
val surfaceContainerLowColor: Color = themeColor(ThemeColors.getColor24())
val surfaceContainerColor: Color = themeColor(ThemeColors.getColor25())
val surfaceContainerHighColor: Color = themeColor(ThemeColors.getColor26())
val surfaceContainerHighestColor: Color = themeColor(ThemeColors.getColor27())
val inverseSurfaceColor: Color = themeColor(ThemeColors.getColor28())
val inverseOnSurfaceColor: Color = themeColor(ThemeColors.getColor29())
val inversePrimaryColor: Color = themeColor(ThemeColors.getColor30())
val outlineColor: Color = themeColor(ThemeColors.getColor31())
val outlineVariantColor: Color = themeColor(ThemeColors.getColor32())

/** Material's default type scale; the app sets no type styles of its own. */
val AppTypography: Typography = Typography()
