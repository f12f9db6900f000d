package com.pelnotra.local

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Each accessor picks a colour from the current skin: a fixed value for the midnight skin,
// otherwise the matching player colour.
private val PlayerSurface: Color @Composable get() = if (LocalAppSkin.current == AppSkin.MIDNIGHT) Color(0xFF0B0D0C) else background

/**
 * Usable only inside composition; each read takes the current skin, so callers pick up a skin
 * change when they recompose.
 */
internal val PlayerInk: Color @Composable get() = if (LocalAppSkin.current == AppSkin.MIDNIGHT) Color(0xFFF6F4ED) else ink

internal val PlayerMuted: Color @Composable get() = if (LocalAppSkin.current == AppSkin.MIDNIGHT) Color(0xFFB4B5B5) else muted

/**
 * Outside the midnight skin this is simply accent.
 */
internal val Gold: Color @Composable get() = if (LocalAppSkin.current == AppSkin.MIDNIGHT) Color(0xFFF0C579) else accent
