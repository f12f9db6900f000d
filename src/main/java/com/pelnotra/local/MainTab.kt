/*
 * Lists the main navigation tabs in declaration order, and each tab pairs a localized title with a
 * rounded Material icon.
 */
package com.pelnotra.local

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The title is stored as a lambda, so the string is looked up when label is read, not when the
 * enum is initialized.
 */
internal enum class MainTab(private val title: () -> String, val icon: ImageVector) {
    HOME({ uiText(R.string.mp_trang_chu_738a4cd) }, Icons.Rounded.Home),
    LIBRARY({ uiText(R.string.mp_thu_vien_8bdb70c) }, Icons.Rounded.LibraryMusic),
    FAVORITES({ uiText(R.string.mp_yeu_thich_433df64) }, Icons.Rounded.Favorite),
    FOLDERS({ uiText(R.string.mp_thu_muc_65eb1d7) }, Icons.Rounded.FolderOpen),
    SETTINGS({ uiText(R.string.mp_cai_at_01f3f39) }, Icons.Rounded.Settings);

    /**
     * Calls the title lambda on every access, and the result is not stored.
     */
    val label: String get() = title()
}
