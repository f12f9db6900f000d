package com.pelnotra.local

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/**
 * Each skin is a fixed palette; colors() maps it onto Material roles, so adding a field means
 * deciding which roles it fills.
 */
enum class AppSkin(
    val light: Boolean,
    val background: Color,
    val panel: Color,
    val accent: Color,
    val ink: Color,
    val muted: Color,
    val border: Color,
    val onAccent: Color,
    val container: Color,
    val outline: Color,
) {
    MIDNIGHT(
        light = false,
        background = Color(0xFF0D1119),
        panel = Color(0xFF1B2538),
        accent = Color(0xFFF0B859),
        ink = Color(0xFFF3F5FA),
        muted = Color(0xFFADB9CA),
        border = Color(0xFF2C3A51),
        onAccent = Color(0xFF352209),
        container = Color(0xFF49381F),
        outline = Color(0xFF64758E),
    ),

    /**
     * The only light skin, and the only one whose headingFont is serif.
     */
    IVORY(
        light = true,
        background = Color(0xFFF6F2E9),
        panel = Color(0xFFFFFBF3),
        accent = Color(0xFF774125),
        ink = Color(0xFF28221C),
        muted = Color(0xFF645B50),
        border = Color(0xFFE5DAC9),
        onAccent = Color(0xFFFFF9F1),
        container = Color(0xFFEED9C4),
        outline = Color(0xFF827367),
    ),

    GRAPHITE(
        light = false,
        background = Color(0xFF14171A),
        panel = Color(0xFF23282D),
        accent = Color(0xFFABCADE),
        ink = Color(0xFFF2F4F5),
        muted = Color(0xFFB2BCC5),
        border = Color(0xFF3A454F),
        onAccent = Color(0xFF172B39),
        container = Color(0xFF304756),
        outline = Color(0xFF778994),
    );

    val headingFont: FontFamily
        get() = if (this == IVORY) FontFamily.Serif else FontFamily.SansSerif

    /**
     * Starting from the light or dark default keeps roles not set here (error, tertiary and
     * others) matched to the skin's brightness. Secondary reuses accent, and both surfaceVariant
     * and outlineVariant take border.
     */
    fun colors(): ColorScheme = (if (light) lightColorScheme() else darkColorScheme()).copy(
        primary = accent,
        onPrimary = onAccent,
        secondary = accent,
        onSecondary = onAccent,
        secondaryContainer = container,
        onSecondaryContainer = ink,
        background = background,
        onBackground = ink,
        surface = panel,
        onSurface = ink,
        surfaceVariant = border,
        onSurfaceVariant = muted,
        surfaceTint = accent,
        outline = outline,
        outlineVariant = border,
    )
}
