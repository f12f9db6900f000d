/*
 * Defines three colour palettes, each with a flag saying whether it is light, and maps them onto a
 * Material 3 ColorScheme through colors(). Top-level composable getters read the current skin from
 * LocalAppSkin, which AppAppearance provides, so they only make sense inside that composition. The
 * file also holds text styles that follow the skin's heading font and a formatter for playback
 * times.
 */
package com.pelnotra.local

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import java.util.Locale

/**
 * Each entry supplies one colour per role; light selects the base scheme that colors() starts
 * from.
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

    /**
     * IVORY is the only skin with serif headings; the others use sans-serif.
     */
    val headingFont: FontFamily
        get() = if (this == IVORY) FontFamily.Serif else FontFamily.SansSerif

    /**
     * Starts from the stock light or dark scheme, so roles not set here, such as error and
     * tertiary, keep their defaults. The accent serves as both the primary and the secondary
     * colour.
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

/** The colour swatch a skin shows in the skin picker: its page background. */
val AppSkin.rootBackground: Color get() = background

// The current skin's colours, read inside composition from LocalAppSkin.
val background: Color @Composable get() = LocalAppSkin.current.background
val panel: Color @Composable get() = LocalAppSkin.current.panel
val accent: Color @Composable get() = LocalAppSkin.current.accent
val ink: Color @Composable get() = LocalAppSkin.current.ink
val muted: Color @Composable get() = LocalAppSkin.current.muted
val border: Color @Composable get() = LocalAppSkin.current.border

/** A track title in the skin's heading font. */
@Composable
fun trackTitleStyle(base: TextStyle = MaterialTheme.typography.titleMedium): TextStyle =
    base.copy(fontFamily = LocalAppSkin.current.headingFont)

/** The line under a track title (artist, album) in the body font. */
@Composable
fun trackSubtitleStyle(base: TextStyle = MaterialTheme.typography.bodyMedium): TextStyle = base

/**
 * Milliseconds as m:ss, or h:mm:ss from one hour on, in ASCII digits as the bookmark list writes
 * them; negative times show as 0:00.
 */
fun timeLabel(ms: Long): String {
    // The division truncates, so 1999 ms counts as 1 s. For example, 3,725,000 ms gives 3725 s and
    // hours 1, which prints as "1:02:05", while 59,999 ms gives "0:59".
    val seconds = ms.coerceAtLeast(0L) / 1000
    val hours = seconds / 3600
    return if (hours > 0) String.format(Locale.ROOT, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
    else String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
}
