package com.quameren.desktop.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Named app palette, shared with the dashboards' CSS. The values are those of ThemeColors: slate
 * neutrals, the orange accent, and a bg/text/border triple per run status.
 */
object AppColors {
    val bg = Color(0xFFF8FAFC)
    val surface = Color(0xFFFFFFFF)
    val surface2 = Color(0xFFF1F5F9)
    val ink = Color(0xFF0F172A)
    val ink2 = Color(0xFF475569)
    val ink3 = Color(0xFF64748B)
    val line = Color(0xFFE2E8F0)
    val line2 = Color(0xFFCBD5E1)
    val accent = Color(0xFFE8722C)
    val accentInk = Color(0xFFFFFFFF)
    val accentSoft = Color(0xFFFDF1EA)
    val accentPress = Color(0xFFB0500F)
    val fieldBg = Color(0xFFFFFFFF)
    val fieldLine = Color(0xFFCBD5E1)
    val divider = Color(0xFFE2E8F0)

    val statusIdleBg = Color(0xFFF1F5F9)
    val statusIdleText = Color(0xFF64748B)
    val statusIdleBorder = Color(0xFFCBD5E1)
    val statusRunBg = Color(0xFFEFF6FF)
    val statusRunText = Color(0xFF2563EB)
    val statusRunBorder = Color(0xFF93C5FD)
    val statusOkBg = Color(0xFFF0FDF4)
    val statusOkText = Color(0xFF16A34A)
    val statusOkBorder = Color(0xFF86EFAC)
    val statusWarnBg = Color(0xFFFFFBEB)
    val statusWarnText = Color(0xFFD97706)
    val statusWarnBorder = Color(0xFFFCD34D)
    val statusCritBg = Color(0xFFFEF2F2)
    val statusCritText = Color(0xFFDC2626)
    val statusCritBorder = Color(0xFFFCA5A5)
}
