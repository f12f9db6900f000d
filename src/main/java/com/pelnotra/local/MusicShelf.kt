/*
 * Enumerates three music shelves, each with a localized title and a rounded Material icon.
 */
package com.pelnotra.local

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Album
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.ui.graphics.vector.ImageVector

enum class MusicShelf(private val displayTitle: () -> String, val icon: ImageVector) {
    POPULAR({ uiText(R.string.mp_nghe_nhieu_nhat_496d36a) }, Icons.Rounded.LocalFireDepartment),
    ALBUMS({ uiText(R.string.mp_album_nhac_7f93c57) }, Icons.Rounded.Album),
    RECENT({ uiText(R.string.mp_nghe_gan_ay_1bad44b) }, Icons.Rounded.History)
    ;

    /**
     * Each read invokes displayTitle, so the text is resolved through uiText at access time, not
     * when the enum is initialized.
     */
    val title: String get() = displayTitle()
}
