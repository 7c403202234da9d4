package com.htc.viveglass.viveglasssample.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Dark palette of the sample app: bg* for surfaces and buttons, text* for text and icons.
 */
object AppColors {
    val bgDarkPrimary = Color(0xFF111827)
    val bgDarkSecondary = Color(0xFF1F2937)
    val bgBlue500_30 = Color(0x4D3B82F6)
    val bgBlue600 = Color(0xFF2563EB)
    val bgRed600 = Color(0xFFDC2626)
    val textWhite = Color(0xFFFFFFFF)
    val textGray300 = Color(0xFFD1D5DB)
    val textGray400 = Color(0xFF9CA3AF)
    val textBlue400 = Color(0xFF60A5FA)
    val textGreen400 = Color(0xFF4ADE80)
    val textRed500 = Color(0xFFEF4444)
}
