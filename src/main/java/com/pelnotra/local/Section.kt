/*
 * Defines the app's navigation sections, each pairing a label with an icon, and tells which
 * sections group media items and by what key. The label is produced by the title lambda on each
 * read. For the grouped sections, groupName maps a LocalMedia to the key its group is filed under.
 */
package com.pelnotra.local

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Album
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The title is kept as a lambda, so uiText runs when label is read rather than once when the enum
 * constants are created; ALBUMS and VIDEO return fixed text instead.
 */
internal enum class Section(private val title: () -> String, val icon: ImageVector) {
    HOME({ uiText(R.string.mp_trang_chu_738a4cd) }, Icons.Rounded.Home),
    GENRES({ uiText(R.string.mp_thu_vien_8bdb70c) }, Icons.Rounded.GridView),
    SETTINGS({ uiText(R.string.mp_cai_at_01f3f39) }, Icons.Rounded.Settings),
    POPULAR({ uiText(R.string.mp_nghe_nhieu_nhat_496d36a) }, Icons.Rounded.LocalFireDepartment),
    CURATED({ uiText(R.string.mp_album_nhac_7f93c57) }, Icons.Rounded.Album),
    RECENT({ uiText(R.string.mp_nghe_gan_ay_1bad44b) }, Icons.Rounded.History),
    TRACKS({ uiText(R.string.mp_bai_hat_b07e2f1) }, Icons.Rounded.MusicNote),
    ALBUMS({ "Album" }, Icons.Rounded.Album),
    ARTISTS({ uiText(R.string.mp_nghe_si_b321979) }, Icons.Rounded.Person),
    FOLDERS({ uiText(R.string.mp_thu_muc_65eb1d7) }, Icons.Rounded.FolderOpen),
    PLAYLISTS({ uiText(R.string.mp_danh_sach_phat_456edff) }, Icons.AutoMirrored.Rounded.QueueMusic),
    VIDEO({ "Video" }, Icons.Rounded.VideoLibrary),
    FAVORITES({ uiText(R.string.mp_yeu_thich_433df64) }, Icons.Rounded.FavoriteBorder);

    /**
     * There is no caching: each access calls the lambda again.
     */
    val label: String get() = title()

    /**
     * PLAYLISTS is grouped here but has no branch of its own in groupName, so its items fall
     * through to the title branch.
     */
    val grouped: Boolean
        get() = this == ALBUMS || this == CURATED || this == GENRES || this == ARTISTS || this == FOLDERS ||
            this == PLAYLISTS

    /**
     * ALBUMS and CURATED share albumKey, so both group identically; a blank or whitespace-only
     * artist such as "  " maps to one fixed fallback label, gathering all unknown artists into one
     * group.
     */
    fun groupName(item: LocalMedia): String = when (this) {
        ALBUMS, CURATED -> albumKey(item)
        GENRES -> item.genre.genreKey()
        ARTISTS -> item.artist.ifBlank { "Nghệ sĩ chưa rõ" }
        FOLDERS -> item.folder
        else -> item.title
    }
}
