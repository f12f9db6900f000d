package com.pelnotra.local

import android.graphics.Color
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.graphics.toArgb

/** Thanh trạng thái/điều hướng được NHÚNG nền skin (edge-to-edge), còn icon đổi tông
 *  theo nền sáng/tối để luôn đọc được. */
internal fun MainActivity.applySkinBars(skin: AppSkin) {
    val bg = skin.background.toArgb()
    // Status bar stays transparent over content; navigation bar is filled with the skin
    // background, which light skins also use as dark-mode scrim.
    enableEdgeToEdge(
        statusBarStyle = if (skin.light) SystemBarStyle.light(Color.TRANSPARENT, bg)
                         else SystemBarStyle.dark(Color.TRANSPARENT),
        navigationBarStyle = if (skin.light) SystemBarStyle.light(bg, bg) else SystemBarStyle.dark(bg)
    )
}
