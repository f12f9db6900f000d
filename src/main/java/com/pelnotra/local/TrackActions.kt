/*
 * Builds a per-track bottom sheet of actions, stores playlists as JSON in shared preferences with
 * a picker dialog, and sets a track as the device ringtone. The sheet only handles sharing itself
 * and passes every other choice back to the caller through its callbacks. The ringtone callback
 * from rememberRingtoneAction keeps the chosen track in a shared pending state across permission
 * screens. It asks for write-settings access first and, before Android 10, for storage access. It
 * then runs applyRingtoneSuccess on the IO dispatcher. setLocalRingtone copies the audio into a
 * new MediaStore ringtone entry, makes it the default ringtone and checks that the change took
 * effect.
 */
package com.pelnotra.local

import android.Manifest
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Album
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.DriveFileRenameOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Lyrics
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Composition local holding a per-track callback; its default is a no-op lambda, so readers with
 * no provider above them do nothing. Because it is static, reads are not tracked, and supplying a
 * new value recomposes the provider's whole content.
 */
internal val LocalTrackActions = staticCompositionLocalOf<(LocalMedia) -> Unit> {{}}

/**
 * Caller-supplied callbacks handle every row except Share. canQueue disables Play, Shuffle, Queue
 * and Play next. Video tracks get no lyrics or ringtone rows, and a null onAlbum hides the album
 * row. The tool rows all go through onTool with a TrackTool value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TrackActionsSheet(
    track: LocalMedia,
    favorite: Boolean,
    canQueue: Boolean,
    onClose: () -> Unit,
    onFavorite: () -> Unit,
    onPlaylist: () -> Unit,
    onPlayNext: () -> Unit,
    onAlbum: (() -> Unit)?,
    onRingtone: () -> Unit,
    onPlay: () -> Unit,
    onShuffle: () -> Unit,
    onQueue: () -> Unit,
    onSearch: () -> Unit,
    onRescan: () -> Unit,
    onTool: (TrackTool) -> Unit,
) {
    val context = LocalContext.current
    // Skipping the partial state opens the sheet fully expanded in one step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onClose, sheetState = sheetState, containerColor = panel) {
        // The action list can be taller than the screen, so the column scrolls inside the sheet.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 12.dp)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                CoverArt(track.uri, track.video, track.title, Modifier.size(50.dp), online = albumQuery(track))
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(track.title, style = trackTitleStyle(), fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Fall back to the genre when the artist is unknown
                    val subtitle = track.artist.ifBlank { track.genre.takeIf(String::isNotBlank)?.genreKey().orEmpty() }
                    // The second line is left out only when both artist and genre are blank;
                    // genreKey is called only on a non-blank genre.
                    if (subtitle.isNotBlank()) Text(subtitle, color = muted, style = trackSubtitleStyle(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            HorizontalDivider(color = muted.copy(alpha = .2f))
            // Each of the three buttons takes weight 1f, so they split the width equally; the
            // small 5.dp padding leaves room for their labels.
            Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                Button(onPlay, modifier = Modifier.weight(1f), enabled = canQueue, contentPadding = PaddingValues(horizontal = 5.dp)) { Text(uiText(R.string.mp_phat_8df7a71)) }
                OutlinedButton(onShuffle, modifier = Modifier.weight(1f), enabled = canQueue, contentPadding = PaddingValues(horizontal = 5.dp)) { Text(uiText(R.string.mp_phat_ngau_nhien_d002695)) }
                OutlinedButton(onQueue, modifier = Modifier.weight(1f), enabled = canQueue, contentPadding = PaddingValues(horizontal = 5.dp)) { Text(uiText(R.string.mp_them_vao_hang_doi_4f5cf4d)) }
            }
            TrackAction(uiText(R.string.mp_phat_ke_tiep_81f6416), Icons.AutoMirrored.Rounded.QueueMusic, enabled = canQueue, onClick = onPlayNext)
            TrackAction(uiText(R.string.mp_them_vao_danh_sach_phat_17d0077), Icons.AutoMirrored.Rounded.PlaylistAdd, onClick = onPlaylist)
            TrackAction(if (favorite) uiText(R.string.mp_bo_yeu_thich_5e4cde7) else uiText(R.string.mp_them_vao_yeu_thich_673b2e7), if (favorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder, onClick = onFavorite)
            HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = muted.copy(alpha = .2f))
            if (!track.video) TrackAction(uiText(R.string.mp_xem_loi_bai_hat_2854814), Icons.Rounded.Lyrics, onClick = { onTool(TrackTool.LYRICS) })
            TrackAction(uiText(R.string.mp_xem_chi_tiet_e30c937), Icons.Rounded.Description, onClick = { onTool(TrackTool.DETAILS) })
            TrackAction(uiText(R.string.mp_chinh_sua_b59e652), Icons.Rounded.Edit, onClick = { onTool(TrackTool.EDIT) })
            TrackAction(uiText(R.string.mp_tim_kiem_6671928), Icons.Rounded.Search, onClick = onSearch)
            // The album name appears as the row's supporting line.
            if (onAlbum != null) TrackAction("Xem album", Icons.Rounded.Album, track.album, onClick = onAlbum)
            TrackAction(uiText(R.string.mp_chia_se_1cb9508), Icons.Rounded.Share) {
                // runCatching turns a resolver error or a missing share target into a toast
                // instead of a crash.
                runCatching {
                    // Uses the resolver's MIME type when it has one, otherwise a wildcard chosen
                    // by the video flag.
                    val mime = context.contentResolver.getType(track.uri) ?: if (track.video) "video/*" else "audio/*"
                    val intent = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, track.uri)
                    // The clip data together with the read-grant flag lets the receiving app open
                    // the content URI.
                    intent.clipData = ClipData.newUri(context.contentResolver, track.title, track.uri)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivity(Intent.createChooser(intent, uiText(R.string.mp_chia_se_tep_c43291e)))
                }.onFailure { Toast.makeText(context, uiText(R.string.mp_khong_the_chia_se_tep_87952fb), Toast.LENGTH_SHORT).show() }
                // The sheet closes after both a successful share and a failed one.
                onClose()
            }
            if (!track.video) TrackAction(uiText(R.string.mp_dung_lam_nhac_chuong_aa083ab), Icons.Rounded.NotificationsActive, onClick = onRingtone)
            TrackAction(uiText(R.string.mp_quet_lai_e29579d), Icons.Rounded.Refresh, onClick = onRescan)
            TrackAction(uiText(R.string.mp_oi_ten_tep_ee2a4de), Icons.Rounded.DriveFileRenameOutline, onClick = { onTool(TrackTool.RENAME) })
            TrackAction(uiText(R.string.mp_xoa_aa1d94f), Icons.Rounded.DeleteOutline, destructive = true, onClick = { onTool(TrackTool.DELETE) })
        }
    }
}

/**
 * Tint precedence is destructive, then enabled, then muted, so a disabled destructive row still
 * uses the error colour. A null detail gives ListItem no supporting content at all.
 */
@Composable
private fun TrackAction(label: String, icon: ImageVector, detail: String? = null, enabled: Boolean = true, destructive: Boolean = false, onClick: () -> Unit) {
    val tint = when { destructive -> MaterialTheme.colorScheme.error; enabled -> ink; else -> muted }
    ListItem(
        headlineContent = { Text(label, color = tint) },
        supportingContent = detail?.let { { Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis) } },
        leadingContent = { Icon(icon, null, tint = tint) },
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

/**
 * Playlists are one JSON object under "items" in the "playlists" preferences, mapping each name to
 * an array of id strings. Any parse error, such as malformed JSON or a value that is not an array,
 * makes the whole result an empty map rather than skipping one entry.
 */
fun readPlaylists(context: Context): Map<String, List<String>> = runCatching {
    val json = JSONObject(context.getSharedPreferences("playlists", Context.MODE_PRIVATE).getString("items", "{}") ?: "{}")
    json.keys().asSequence().associateWith { key -> json.getJSONArray(key).let { array -> List(array.length()) { array.getString(it) } } }
}.getOrDefault(emptyMap())

/**
 * Rewrites the whole object on each call, so callers must pass every playlist, not only the
 * changed one. apply() writes asynchronously.
 */
fun savePlaylists(context: Context, playlists: Map<String, List<String>>) {
    val json = JSONObject(); playlists.forEach { (name, ids) -> json.put(name, JSONArray(ids)) }
    context.getSharedPreferences("playlists", Context.MODE_PRIVATE).edit().putString("items", json.toString()).apply()
}

/**
 * Tapping a listed name passes it unchanged. Create passes the typed name after trimming, so "
 * Road  " becomes "Road". The typed name is not compared with names here.
 */
@Composable
fun PlaylistPicker(names: List<String>, onClose: () -> Unit, onSelect: (String) -> Unit) {
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(uiText(R.string.mp_them_vao_danh_sach_phat_17d0077)) },
        text = {
            Column(Modifier.heightIn(max = 260.dp).verticalScroll(rememberScrollState())) {
                names.forEach { playlist -> ListItem(headlineContent = { Text(playlist, maxLines = 1, overflow = TextOverflow.Ellipsis) }, modifier = Modifier.clickable { onSelect(playlist) }) }
                // Longer input, including pasted text, is cut to its first 80 characters.
                OutlinedTextField(name, { name = it.take(80) }, singleLine = true, label = { Text(uiText(R.string.mp_ten_danh_sach_phat_73363ed)) })
            }
        },
        confirmButton = { TextButton(onClick = { onSelect(name.trim()) }, enabled = name.isNotBlank()) { Text(uiText(R.string.mp_tao_f5d4938)) } },
        dismissButton = { TextButton(onClose) { Text(uiText(R.string.mp_huy_8fbf014)) } },
    )
}

/**
 * Returns the callback that starts the ringtone flow; the two launchers must be registered during
 * composition, before that callback runs.
 */
@Composable
fun rememberRingtoneAction(): (LocalMedia) -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Launcher results carry no track, so the track waits here between screens; null means no
    // request is in progress.
    val pending = remember { mutableStateOf<LocalMedia?>(null) }
    // A denied storage request clears pending so the next attempt starts fresh.
    val storage = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val track = pending.value
        if (granted && track != null) applyRingtone(scope, pending, context, track) else pending.value = null
    }
    // The result code is ignored and canWrite is checked again, because the settings screen
    // reports no grant in its result.
    val settings = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val track = pending.value
        if (Settings.System.canWrite(context) && track != null) context.withStorage(storage, scope, pending, track) else pending.value = null
    }
    return { track ->
        pending.value = track
        // For example, on Android 9 with write-settings access but no storage access, withStorage
        // asks for storage, and a grant then leads to applyRingtone.
        if (Settings.System.canWrite(context)) context.withStorage(storage, scope, pending, track)
        else runCatching {
            // The package URI opens this app's own write-settings page; if no activity can open
            // it, pending is cleared and a toast is shown.
            settings.launch(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.fromParts("package", context.packageName, null)))
        }.onFailure {
            pending.value = null
            Toast.makeText(context, uiText(R.string.mp_khong_the_mo_quyen_at_nhac_chuong_cbada0c), Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Clears pending before starting, so a later launcher result cannot apply the same track again.
 * The toast runs back in the remembered scope after the IO work returns.
 */
private fun applyRingtone(scope: CoroutineScope, pending: MutableState<LocalMedia?>, context: Context, track: LocalMedia) {
    pending.value = null
    scope.launch {
        val ok = withContext(Dispatchers.IO) { applyRingtoneSuccess(context, track) }
        Toast.makeText(context, if (ok) uiText(R.string.mp_a_at_nhac_chuong_9c12b7e) else uiText(R.string.mp_khong_the_at_nhac_chuong_cho_tep_nay_53b396a), Toast.LENGTH_SHORT).show()
    }
}

// Before Android 10 the ringtone file is written to shared storage directly, which needs the storage permission
private fun Context.withStorage(storage: ManagedActivityResultLauncher<String, Boolean>, scope: CoroutineScope, pending: MutableState<LocalMedia?>, track: LocalMedia) {
    // From Android 10 on no permission is requested and the track is applied at once.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) storage.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    else applyRingtone(scope, pending, this, track)
}

/**
 * Copies the track into a new MediaStore audio entry, makes it the default ringtone and checks the
 * result. On any error, after the entry is inserted, the entry is deleted and the error rethrown.
 */
@Throws(IOException::class)
internal fun Context.setLocalRingtone(track: LocalMedia) {
    val resolver = contentResolver
    // A failed or empty query gives an empty name, which leaves both the MIME and the extension
    // fallbacks to other sources.
    val originalName = runCatching {
        resolver.query(track.uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    }.getOrNull().orEmpty()
    // Accepts only audio types. The resolver type comes first, then the type of the lowercased
    // name extension; for example "Song.MP3" gives "mp3" and then audio/mpeg. Otherwise the call
    // throws.
    val mime = resolver.getType(track.uri)?.takeIf { it.startsWith("audio/") }
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(originalName.substringAfterLast('.', "").lowercase(Locale.ROOT))?.takeIf { it.startsWith("audio/") }
        ?: throw IOException("Unknown audio type")
    // Keeps the original extension only if it is 1 to 8 letters or digits, in its original case. A
    // name with no dot gives "", which fails the pattern, so the extension comes from the MIME
    // type.
    val extension = originalName.substringAfterLast('.', "").takeIf { it.matches(Regex("[a-zA-Z0-9]{1,8}")) }
        ?: MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: throw IOException("Unknown filename extension")
    // Replaces path-reserved and control characters with underscores, then keeps 70 characters.
    // For example "A/B: C" becomes "A_B_ C", and a blank result falls back to a fixed name.
    val safeTitle = track.title.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").take(70).ifBlank { "MusicPlayer" }
    // The millisecond timestamp gives each run a new file name, so setting the same track twice
    // creates two entries.
    val name = "${safeTitle}_${System.currentTimeMillis()}.$extension"
    // Before Android 10 the target folder is created here, and its absolute path goes into the
    // DATA column.
    val legacyFile = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "MusicPlayer").apply {
        if (!isDirectory && !mkdirs()) throw IOException("Ringtone directory unavailable")
    }.let { File(it, name) } else null
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.TITLE, track.title)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        put(MediaStore.Audio.Media.IS_RINGTONE, true)
        put(MediaStore.Audio.Media.IS_MUSIC, false)
        // From Android 10 on, RELATIVE_PATH places the file, and IS_PENDING=1 hides the entry from
        // other apps until the copy is done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_RINGTONES}/MusicPlayer")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        } else put(MediaStore.MediaColumns.DATA, legacyFile?.absolutePath)
    }
    val destination = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values) ?: throw IOException("Cannot allocate ringtone")
    try {
        (resolver.openInputStream(track.uri) ?: throw IOException("Cannot read track")).use { input -> (resolver.openOutputStream(destination, "w") ?: throw IOException("Cannot write ringtone")).use { output -> input.copyTo(output) } }
        // Clearing IS_PENDING publishes the entry only after the full copy has succeeded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) resolver.update(destination, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, destination)
        // Reads the setting back. A match is accepted either directly or after uncanonicalizing
        // the stored URI, since the stored form may differ from the inserted one.
        val active = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
        if (active != destination && (active == null || resolver.uncanonicalize(active) != destination)) throw IOException("Ringtone was not set")
    } catch (error: Throwable) {
        // Drop the half-written media entry before reporting the failure
        runCatching { resolver.delete(destination, null, null) }
        // A failing delete is swallowed by runCatching, so the original error is the one the
        // caller sees.
        throw error
    }
}
