/*
 * Turns the Compose palette into a CSS :root block of custom properties for the dashboard
 * stylesheet. paletteEntries pairs each variable name with an AppColors value. toCss writes every
 * entry in list order, each converted by toCssColor, and then adds three font-stack variables.
 * variableNames gives the same names plus those three font names.
 */
package com.quameren.desktop.dashboard

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.quameren.desktop.ui.theme.AppColors
import java.util.Locale

/**
 * Generates the dashboard's CSS variables from the Compose palette.
 */
internal object PaletteCss {
    /**
     * --positive and --negative reuse the ok and crit text colors, so changing those colors
     * changes them too. Every color listed must be fully opaque, or toCss throws.
     */
    private val paletteEntries: List<Pair<String, Color>> = listOf(
        "--bg" to AppColors.bg,
        "--surface" to AppColors.surface,
        "--surface-2" to AppColors.surface2,
        "--ink" to AppColors.ink,
        "--ink-2" to AppColors.ink2,
        "--ink-3" to AppColors.ink3,
        "--line" to AppColors.line,
        "--line-2" to AppColors.line2,
        "--accent" to AppColors.accent,
        "--accent-ink" to AppColors.accentInk,
        "--accent-soft" to AppColors.accentSoft,
        "--accent-press" to AppColors.accentPress,
        "--field-bg" to AppColors.fieldBg,
        "--field-line" to AppColors.fieldLine,
        "--divider" to AppColors.divider,
        "--status-idle-bg" to AppColors.statusIdleBg,
        "--status-idle-text" to AppColors.statusIdleText,
        "--status-idle-border" to AppColors.statusIdleBorder,
        "--status-run-bg" to AppColors.statusRunBg,
        "--status-run-text" to AppColors.statusRunText,
        "--status-run-border" to AppColors.statusRunBorder,
        "--status-ok-bg" to AppColors.statusOkBg,
        "--status-ok-text" to AppColors.statusOkText,
        "--status-ok-border" to AppColors.statusOkBorder,
        "--status-warn-bg" to AppColors.statusWarnBg,
        "--status-warn-text" to AppColors.statusWarnText,
        "--status-warn-border" to AppColors.statusWarnBorder,
        "--status-crit-bg" to AppColors.statusCritBg,
        "--status-crit-text" to AppColors.statusCritText,
        "--status-crit-border" to AppColors.statusCritBorder,
        "--positive" to AppColors.statusOkText,
        "--negative" to AppColors.statusCritText,
    )

    /**
     * This list is rebuilt on each read. The font names are written by hand here and again in
     * toCss, so the two places must be kept in step.
     */
    val variableNames: List<String>
        get() = paletteEntries.map { it.first } +
            listOf("--sans", "--serif", "--mono")

    /**
     * Example output line: `  --bg: #1A2B3C;` for an opaque bg color with those channel values.
     */
    fun toCss(): String = buildString {
        appendLine(":root {")
        paletteEntries.forEach { (cssName, color) ->
            appendLine("  $cssName: ${toCssColor(color)};")
        }
        appendLine("  --sans: 'IBM Plex Sans', system-ui, sans-serif;")
        appendLine("  --serif: 'IBM Plex Serif', Georgia, serif;")
        appendLine("  --mono: 'IBM Plex Mono', ui-monospace, SFMono-Regular, Menlo, Consolas, monospace;")
        appendLine("}")
    }
}

/** Formats an opaque color as `#RRGGBB`. */
private fun toCssColor(color: Color): String {
    // Infix calls have equal precedence and are applied from left to right. So for argb
    // 0xFF1A2B3C, alpha is (argb ushr 24) and 0xFF = 0xFF, and the masked RGB part 0x1A2B3C
    // formats as "#1A2B3C".
    val argb = color.toArgb()
    val alpha = argb ushr 24 and 0xFF
    // #RRGGBB cannot carry alpha, so a translucent color such as alpha 0x80 fails here with
    // IllegalArgumentException rather than losing its transparency.
    require(alpha == 0xFF) { "Dashboard palette colors must be opaque" }
    // %06X zero-pads, so 0x00000F becomes "#00000F". Locale.ROOT keeps the digits ASCII whatever
    // the default locale is.
    return String.format(Locale.ROOT, "#%06X", argb and 0xFFFFFF)
}
