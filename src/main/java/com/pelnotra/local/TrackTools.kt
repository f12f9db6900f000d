/*
 * Provides per-track tools: stored tag overrides, a dialog for lyrics, rename and delete, and the
 * code that renames or deletes the media file. Tag overrides are saved as one JSON string per
 * track id in a private preferences file and read back by readTrackTags. TrackToolDialog hands
 * EDIT and DETAILS to their own dialogs and only reports rename or delete choices through
 * callbacks, which callers can route into the action returned by rememberFileAction. That action
 * runs changeMediaFile off the main thread. When the platform refuses, it asks for storage
 * permission or a system approval, then retries or reports success.
 */
package com.pelnotra.local

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Returns null when no entry exists, when the stored text is not valid JSON, or when title,
 * artist, album or genre is absent, because getString throws and runCatching turns the throw into
 * null. The return inside runCatching leaves the whole function, since runCatching is inline.
 */
fun Context.readTrackTags(id: String): TrackTags? = runCatching {
    val raw = getSharedPreferences("track_tags", Context.MODE_PRIVATE).getString(id, null) ?: return null
    val json = JSONObject(raw)
    // isNull is true both for a missing key and for an explicit JSON null, so fields left out by
    // writeTrackTags come back as null.
    fun JSONObject.optional(name: String): String? = if (isNull(name)) null else getString(name)
    // A missing rating reads as 0 and out-of-range values are clamped, so 9 becomes 5 and -2
    // becomes 0.
    TrackTags(
        title = json.getString("title"),
        artist = json.getString("artist"),
        album = json.getString("album"),
        genre = json.getString("genre"),
        albumArtist = json.optional("albumArtist"),
        composer = json.optional("composer"),
        grouping = json.optional("grouping"),
        trackNumber = json.optional("trackNumber"),
        discNumber = json.optional("discNumber"),
        year = json.optional("year"),
        bpm = json.optional("bpm"),
        rating = json.optInt("rating").coerceIn(0, 5),
        comment = json.optional("comment"),
        cover = json.optional("cover"),
    )
}.getOrNull()

/**
 * Passing null deletes the stored overrides for the id; otherwise the tags replace any earlier
 * entry. org.json drops a key whose value is null, so unset optional fields are absent from the
 * stored text, and readTrackTags reads them back as null.
 */
fun Context.writeTrackTags(id: String, tags: TrackTags?) {
    val editor = getSharedPreferences("track_tags", Context.MODE_PRIVATE).edit()
    if (tags == null) editor.remove(id) else editor.putString(
        id,
        JSONObject()
            .put("title", tags.title)
            .put("artist", tags.artist)
            .put("album", tags.album)
            .put("genre", tags.genre)
            .put("albumArtist", tags.albumArtist)
            .put("composer", tags.composer)
            .put("grouping", tags.grouping)
            .put("trackNumber", tags.trackNumber)
            .put("discNumber", tags.discNumber)
            .put("year", tags.year)
            .put("bpm", tags.bpm)
            .put("rating", tags.rating)
            .put("comment", tags.comment)
            .put("cover", tags.cover)
            .toString(),
    )
    // apply writes to disk asynchronously, but the in-memory preferences already hold the change,
    // so an immediate readTrackTags sees the new value.
    editor.apply()
}

/** Edited covers are at most this many pixels on a side. */
private const val EDITED_COVER_PIXELS = 768

/** Edited covers are files under the app's files, named by the cover string of their tags. */
private fun editedCoverFile(context: Context, name: String): File =
    File(File(context.filesDir, "edited-covers"), name)

/**
 * Reads a picked image as a square cover: the middle square of the image, scaled down to at most
 * EDITED_COVER_PIXELS on a side. Gives null when the image can't be opened or decoded.
 */
internal fun readSelectedCover(context: Context, uri: Uri): Bitmap? = runCatching {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // Halves the decoded size while the short edge stays at least the cover's size, so a 4000 px
    // photo is not decoded whole.
    var sample = 1
    while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= EDITED_COVER_PIXELS) sample *= 2
    val image = resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return null
    val edge = minOf(image.width, image.height)
    val square = Bitmap.createBitmap(image, (image.width - edge) / 2, (image.height - edge) / 2, edge, edge)
    val target = minOf(edge, EDITED_COVER_PIXELS)
    Bitmap.createScaledBitmap(square, target, target, true)
}.getOrNull()

/**
 * Stores a picked cover as WebP under a new name and returns that name, the cover string of the
 * tags; null when it can't be written. Every save gets a new name, so a bitmap cached for an
 * earlier cover is never shown in place of this one.
 */
internal fun saveEditedCover(context: Context, bitmap: Bitmap): String? {
    val name = "cover-${UUID.randomUUID()}.webp"
    val file = editedCoverFile(context, name)
    @Suppress("DEPRECATION")
    val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.WEBP
    val written = runCatching {
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(format, 90, it) }
    }.getOrDefault(false)
    // A half-written file is dropped, so a failed save leaves nothing behind.
    if (!written) file.delete()
    return name.takeIf { written }
}

/**
 * Decodes an edited cover for a target edge of pixels, sampled down to at most twice that edge.
 * A blank or unknown name gives null.
 */
internal fun loadEditedCover(context: Context, name: String, pixels: Int): Bitmap? = runCatching {
    val file = editedCoverFile(context, name)
    if (name.isBlank() || !file.isFile) return null
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > pixels * 2) sample *= 2
    BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
}.getOrNull()

/** Loads an edited cover off the main thread at the tag editor's preview size. */
internal suspend fun loadEditedCover(context: Context, name: String): Bitmap? =
    withContext(Dispatchers.IO) { loadEditedCover(context, name, 384) }

/** Deletes a cover that no tags use any more; null or blank names nothing. */
internal fun forgetEditedCover(context: Context, name: String?) {
    if (!name.isNullOrBlank()) editedCoverFile(context, name).delete()
}

@Composable
fun TrackToolDialog(
    track: LocalMedia,
    tool: TrackTool,
    onClose: () -> Unit,
    onEdit: (TrackTags) -> Unit,
    onRename: (String) -> Unit,
    onDelete: () -> Unit,
    overrides: TrackTags?,
    playStat: PlayStat?,
    genreChoices: List<String>,
) {
    // EDIT and DETAILS return early to their own dialogs, so the rest of this function, including
    // the error branch in the title, only runs for LYRICS, RENAME and DELETE.
    if (tool == TrackTool.EDIT) {
        TrackTagEditor(track, overrides, genreChoices, onClose, onEdit)
        return
    }
    if (tool == TrackTool.DETAILS) {
        TrackDetailsDialog(track, overrides, playStat, onClose)
        return
    }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lyricsPrefs = remember(context) { context.getSharedPreferences("track_lyrics", Context.MODE_PRIVATE) }
    val trackId = track.id
    // The chosen lyrics location is kept per track id in a separate preferences file and is
    // reloaded whenever the track id changes.
    var lyricsPath by remember(trackId) { mutableStateOf(lyricsPrefs.getString(track.id, null)) }
    val lyricsPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { selected ->
        if (selected != null) scope.launch {
            // On success the string returned by copyTrackLyrics is stored under the track id and
            // shown. Any exception only raises a short toast and leaves the previous value in
            // place.
            runCatching { copyTrackLyrics(context, track, selected) }
                .onSuccess {
                    lyricsPrefs.edit().putString(track.id, it).apply()
                    lyricsPath = it
                }
                .onFailure { Toast.makeText(context, uiText(R.string.mp_chi_chon_tep_luu_tru_cuc_bo_cu_the_e8c7707), Toast.LENGTH_SHORT).show() }
        }
    }
    // Starts with the track title. Only for RENAME is it replaced with the provider's display
    // name, read on the IO dispatcher, falling back to the title when the query fails or finds no
    // row.
    val currentName by produceState(initialValue = track.title, key1 = trackId, key2 = tool) {
        if (tool == TrackTool.RENAME) {
            value = withContext(Dispatchers.IO) { currentName(context, track) }
        }
    }
    // Stays null until the user types, so the field shows the loaded name until it is edited; it
    // resets when the track changes.
    var typedName by remember(trackId) { mutableStateOf<String?>(null) }
    val fileName = typedName ?: currentName
    // Enables renaming only for a name that is not blank, not . or .., and has no slash, backslash
    // or control character. For example, "a/b.mp3" keeps the button disabled.
    val cleanName = fileName.isNotBlank() && fileName != "." && fileName != ".." && fileName.none { it == '/' || it == '\\' || it.isISOControl() }

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(when (tool) {
            TrackTool.LYRICS -> uiText(R.string.mp_loi_bai_hat_8b3dbe0)
            TrackTool.RENAME -> uiText(R.string.mp_oi_ten_tep_ee2a4de)
            TrackTool.DELETE -> uiText(R.string.mp_xoa_tep_khoi_thiet_bi_9262879)
            TrackTool.EDIT, TrackTool.DETAILS -> error("Track metadata has a dedicated screen")
        }) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 340.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                when (tool) {
                    TrackTool.LYRICS -> {
                        Text(track.title, style = MaterialTheme.typography.titleSmall)
                        Text(lyricsPath ?: uiText(R.string.mp_chon_tep_loi_lrc_hoac_txt_co_tren_thiet_bi_7478188))
                    }
                    TrackTool.RENAME -> OutlinedTextField(
                        value = fileName,
                        onValueChange = { typedName = it.take(180) },
                        label = { Text(uiText(R.string.mp_ten_tep_va_phan_mo_rong_8e00870)) },
                        singleLine = true,
                    )
                    TrackTool.DELETE -> Text(uiText(R.string.mp_xoa_p1_khoi_bo_nho_thiet_bi_db718bd, track.title))
                    TrackTool.EDIT, TrackTool.DETAILS -> Unit
                }
            }
        },
        confirmButton = {
            when (tool) {
                // Besides any text type, octet-stream is accepted so that files the provider does
                // not label as text can still be chosen.
                TrackTool.LYRICS -> TextButton(onClick = { lyricsPicker.launch(arrayOf("text/*", "application/octet-stream")) }) { Text(uiText(R.string.mp_chon_tep_loi_dd03633)) }
                // The name is trimmed before onRename, so leading or trailing spaces are not
                // passed on.
                TrackTool.RENAME -> TextButton(onClick = { onRename(fileName.trim()) }, enabled = cleanName) { Text(uiText(R.string.mp_oi_ten_6f2be84)) }
                TrackTool.DELETE -> TextButton(onClick = onDelete) { Text(uiText(R.string.mp_xoa_aa1d94f)) }
                TrackTool.EDIT, TrackTool.DETAILS -> Unit
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) {
                Text(if (tool == TrackTool.LYRICS) uiText(R.string.mp_ong_d2b73ab) else uiText(R.string.mp_huy_34ca764))
            }
        },
    )
}

/**
 * Returns an action that takes a track and a new file name, where a null name means delete. On
 * Android 9 and lower, non-document URIs first need WRITE_EXTERNAL_STORAGE, and the permission
 * result resumes the change. Otherwise execute runs at once with approval allowed. onChanged
 * receives the track and the resulting URI, or null after a delete.
 */
@Composable
fun rememberFileAction(onChanged: (LocalMedia, Uri?) -> Unit): (LocalMedia, String?) -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keeps the latest callback, so coroutines and launchers started in an earlier composition
    // still report to the current one.
    val latestOnChanged = rememberUpdatedState(onChanged)
    // Holds the change across a permission or approval round-trip. Each result callback clears it
    // first, so a stale change is not replayed.
    var pending by remember { mutableStateOf<FileChange?>(null) }
    // True when the approved system request performs the change itself, as a delete request does
    // on Android 11 and later. In that case approval means the change is done and the file is not
    // touched again.
    var changedByMediaStore by remember { mutableStateOf(false) }
    // Holds the approval starter, which needs fileResult, declared further down; the SideEffect
    // below fills it after each successful composition.
    val approve = remember { mutableStateOf<((FileChange, android.app.PendingIntent, Boolean) -> Unit)?>(null) }
    fun success(value: FileChange, uri: Uri?) {
        latestOnChanged.value(value.track, uri)
        Toast.makeText(
            context,
            if (value.name == null) uiText(R.string.mp_a_xoa_tep_73fc12e) else uiText(R.string.mp_a_oi_ten_tep_c3e88de),
            Toast.LENGTH_SHORT,
        ).show()
    }
    fun failed() {
        Toast.makeText(context, uiText(R.string.mp_thiet_bi_hoac_nha_cung_cap_tep_khong_cho_phep_th_d505785), Toast.LENGTH_SHORT).show()
    }
    // allowApproval is true only on the first attempt. Retries after a granted permission or write
    // approval pass false, so a second refusal ends in failed instead of another request.
    fun execute(change: FileChange, allowApproval: Boolean) {
        scope.launch {
            // The file operation runs on IO, and its Result is handled back on the composition
            // scope, where the toasts and state changes are made.
            withContext(Dispatchers.IO) { changeMediaFileResult(context, change) }
                .onSuccess { success(change, it) }
                .onFailure { error ->
                    // Media store items may still be changed once the user approves a system request.
                    if (allowApproval && error is SecurityException && change.track.uri.authority == MediaStore.AUTHORITY) {
                        val intent = runCatching {
                            // On Android 11 and later, a delete request both asks and deletes,
                            // while a write request only grants access, so a rename must be
                            // retried afterwards. On Android 10 the exception carries its own
                            // recovery intent.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && change.name == null) {
                                MediaStore.createDeleteRequest(context.contentResolver, listOf(change.track.uri))
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                MediaStore.createWriteRequest(context.contentResolver, listOf(change.track.uri))
                            } else if (
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                                error is android.app.RecoverableSecurityException
                            ) {
                                error.userAction.actionIntent
                            } else null
                        }.getOrNull()
                        // The third argument marks whether the system request performs the change
                        // itself. If no approval starter has been set yet, the call does nothing.
                        if (intent != null) approve.value?.invoke(
                            change,
                            intent,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && change.name == null,
                        ) else failed()
                    } else failed()
                }
        }
    }
    // A cancelled or refused approval is ignored without a message. After approval, a delete
    // request counts as done with no URI, while a write grant triggers one retry.
    val fileResult = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        val value = pending
        pending = null
        if (result.resultCode == android.app.Activity.RESULT_OK && value != null) {
            if (changedByMediaStore) success(value, null) else execute(value, false)
        }
    }
    // A denied permission drops the change silently, while a grant retries once without further
    // approval.
    val storagePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val value = pending
        pending = null
        if (granted && value != null) execute(value, false)
    }
    // Reassigned after every composition so the lambda captures the current fileResult launcher.
    // If launching the intent throws, the pending change is cleared and a failure toast is shown.
    SideEffect {
        approve.value = { change, intent, byMediaStore ->
            pending = change
            changedByMediaStore = byMediaStore
            runCatching { fileResult.launch(IntentSenderRequest.Builder(intent).build()) }
                .onFailure {
                    pending = null
                    failed()
                }
        }
    }
    return { track, name ->
        val change = FileChange(track, name)
        // Only MediaStore or file URIs on Android 9 and lower go through the legacy permission
        // check; document URIs skip it.
        if (
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            !android.provider.DocumentsContract.isDocumentUri(context, track.uri) &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            pending = change
            storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else execute(change, true)
    }
}

/**
 * Reads the display name from the first row; any query error, missing cursor or empty result gives
 * null.
 */
internal fun mediaDisplayName(context: Context, uri: Uri): String? = runCatching {
    context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    }
}.getOrNull()

/**
 * Returns the URI that now names the track: a possibly new one from a document rename, the same
 * one from a MediaStore rename, or null after a delete. Every failure throws, and the caller turns
 * that into a toast or an approval request.
 */
private fun changeMediaFile(context: Context, change: FileChange): Uri? {
    val uri = change.track.uri
    val resolver = context.contentResolver
    val name = change.name
    // Document URIs go through DocumentsContract, whose rename may return a URI that differs from
    // the input.
    if (android.provider.DocumentsContract.isDocumentUri(context, uri)) {
        if (name != null) {
            return android.provider.DocumentsContract.renameDocument(resolver, uri, name) ?: throw IOException("Rename failed")
        }
        if (!android.provider.DocumentsContract.deleteDocument(resolver, uri)) throw IOException("Delete failed")
        return null
    }
    // URIs that are neither documents nor MediaStore items are rejected here.
    if (uri.authority != MediaStore.AUTHORITY) throw IOException("File provider unavailable")
    if (name == null) {
        // Zero deleted rows counts as failure.
        if (resolver.delete(uri, null, null) == 0) throw IOException("Delete failed")
        return null
    }
    val values = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, name) }
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
        // Up to Android 9 the file is renamed on disk and its indexed path updated.
        val path = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: throw IOException("Missing file path")
        val source = File(path)
        val target = File(source.parentFile, name)
        // Renaming to the same name changes nothing and keeps the URI.
        if (source == target) return uri
        // An existing target is never overwritten; the change fails instead.
        if (target.exists() || !source.renameTo(target)) throw IOException("Rename failed")
        // The new path and display name are written to the index together. If that fails, the file
        // is moved back before the error is rethrown, so disk and index keep the old name.
        return try {
            values.put(MediaStore.MediaColumns.DATA, target.absolutePath)
            if (resolver.update(uri, values, null, null) == 0) throw IOException("Index update failed")
            uri
        } catch (error: Exception) {
            target.renameTo(source)
            throw error
        }
    }
    // From Android 10 on, updating DISPLAY_NAME lets the media provider rename the file itself; if
    // no rows are updated, the rename counts as failed.
    if (resolver.update(uri, values, null, null) == 0) throw IOException("Rename failed")
    return uri
}

private suspend fun chooseLyricsFrom(
    context: Context,
    lyricsPrefs: SharedPreferences,
    track: LocalMedia,
    uri: Uri,
    lyricsState: MutableState<String>,
) {
    val content = withContext(Dispatchers.IO) {
        runCatching {
            copyTrackLyrics(context, track, uri)
        }.getOrNull()
    }
    if (content == null) {
        Toast.makeText(context, uiText(R.string.mp_khong_the_oc_tep_loi_bai_hat_bdbfcc6), Toast.LENGTH_SHORT).show()
        return
    }
    // This replaces any lyrics stored earlier for the same track id.
    lyricsPrefs.edit().putString(track.id, content).apply()
    lyricsState.value = content
}

/**
 * Reads a picked lyrics file into the text that is kept for the track and shown, so the lyrics
 * stay readable when the file is moved or its grant ends. An unreadable, blank or oversized file
 * throws.
 */
private suspend fun copyTrackLyrics(context: Context, track: LocalMedia, uri: Uri): String =
    withContext(Dispatchers.IO) {
        context.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { reader ->
            val buffer = CharArray(4096)
            val output = StringBuilder()
            // Lyrics files are capped at 131072 chars.
            while (output.length < 131072) {
                // Each read is limited to the chars left under the cap, so output never grows
                // past 131072.
                val read = reader.read(buffer, 0, minOf(buffer.size, 131072 - output.length))
                if (read < 0) break
                output.append(buffer, 0, read)
            }
            // Once the cap is reached, one extra char means the file is larger, and the read
            // fails. A file of exactly 131072 chars still passes.
            if (reader.read() != -1) throw IOException("Lyrics file too large")
            // The BOM is stripped, and a blank file counts as unreadable.
            output.toString().removePrefix("\uFEFF").takeIf { it.isNotBlank() }
        }
    } ?: throw IOException("Unreadable lyrics file for ${track.id}")

private fun currentName(context: Context, track: LocalMedia): String =
    mediaDisplayName(context, track.uri) ?: track.title

private fun changeMediaFileResult(context: Context, change: FileChange): Result<Uri?> =
    runCatching { changeMediaFile(context, change) }

/**
 * Full-screen editor of a track's stored tags, cover and lyrics. Fields start from the stored
 * overrides, else from the track; a composer or year left empty there is filled from the file.
 * Save goes through saveTrackTags, which stores a picked cover and the lyrics and hands the tags
 * to onEdit; the editor then closes.
 */
@Composable
fun TrackTagEditor(
    track: LocalMedia,
    overrides: TrackTags?,
    genreChoices: List<String>,
    onClose: () -> Unit,
    onEdit: (TrackTags) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lyricsPrefs = remember(context) { context.getSharedPreferences("track_lyrics", Context.MODE_PRIVATE) }
    val trackId = track.id
    var title by remember(trackId) { mutableStateOf(overrides?.title ?: track.title) }
    var artist by remember(trackId) { mutableStateOf(overrides?.artist ?: track.artist) }
    var album by remember(trackId) { mutableStateOf(overrides?.album ?: track.album) }
    var genre by remember(trackId) { mutableStateOf(overrides?.genre ?: track.genre) }
    var albumArtist by remember(trackId) { mutableStateOf(overrides?.albumArtist ?: track.albumArtist) }
    var composer by remember(trackId) { mutableStateOf(overrides?.composer.orEmpty()) }
    var grouping by remember(trackId) { mutableStateOf(overrides?.grouping.orEmpty()) }
    var trackNumber by remember(trackId) { mutableStateOf(overrides?.trackNumber ?: track.track.takeIf { it > 0 }?.toString().orEmpty()) }
    var discNumber by remember(trackId) { mutableStateOf(overrides?.discNumber ?: track.disc.takeIf { it > 0 }?.toString().orEmpty()) }
    var year by remember(trackId) { mutableStateOf(overrides?.year.orEmpty()) }
    var bpm by remember(trackId) { mutableStateOf(overrides?.bpm.orEmpty()) }
    var rating by remember(trackId) { mutableIntStateOf(overrides?.rating ?: 0) }
    var comment by remember(trackId) { mutableStateOf(overrides?.comment.orEmpty()) }
    val lyrics = remember(trackId) { mutableStateOf(lyricsPrefs.getString(trackId, null).orEmpty()) }
    // The stored edited cover's name, blank when there is none. A blank stored cover means the
    // cover was removed, which shows no art at all instead of the file's own.
    val cover = remember(trackId) { mutableStateOf(overrides?.cover.orEmpty()) }
    var coverRemoved by remember(trackId) { mutableStateOf(overrides?.cover?.isBlank() == true) }
    val picked = remember(trackId) { mutableStateOf<Bitmap?>(null) }
    val loadingCover = remember(trackId) { mutableStateOf(false) }
    val saving = remember(trackId) { mutableStateOf(false) }
    var genreMenu by remember { mutableStateOf(false) }
    val info by produceState<TrackFileInfo?>(null, trackId) { value = readEditorFileInfo(context, track) }
    LaunchedEffect(info) {
        info?.let {
            if (composer.isEmpty()) composer = it.composer
            if (year.isEmpty()) year = it.year
        }
    }
    val preview by produceState<Bitmap?>(null, cover.value) { value = loadTrackCoverPreview(context, cover) }
    val coverPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { selected ->
        if (selected != null) scope.launch { loadPickedCover(context, loadingCover, selected, picked) }
    }
    val lyricsPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { selected ->
        if (selected != null) scope.launch { chooseLyricsFrom(context, lyricsPrefs, track, selected, lyrics) }
    }
    // Optional fields left blank are stored as absent, so TrackTags.apply keeps the file's values.
    fun draft() = TrackTags(
        title = title.trim(),
        artist = artist.trim(),
        album = album.trim(),
        genre = genre.trim(),
        albumArtist = albumArtist.trim().ifBlank { null },
        composer = composer.trim().ifBlank { null },
        grouping = grouping.trim().ifBlank { null },
        trackNumber = trackNumber.trim().ifBlank { null },
        discNumber = discNumber.trim().ifBlank { null },
        year = year.trim().ifBlank { null },
        bpm = bpm.trim().ifBlank { null },
        rating = rating,
        comment = comment.trim().ifBlank { null },
        cover = when {
            coverRemoved -> ""
            cover.value.isNotBlank() -> cover.value
            else -> null
        },
    )

    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = background, contentColor = ink) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose) { Icon(Icons.Rounded.Close, uiText(R.string.mp_ong_trinh_bien_tap_374737d)) }
                    Text(uiText(R.string.mp_trinh_bien_tap_the_5ba8630), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, maxLines = 1)
                    TextButton(
                        onClick = {
                            scope.launch {
                                saveTrackTags(picked.value, draft(), context, lyricsPrefs, { onEdit(it); onClose() }, overrides, saving, lyrics.value, track)
                            }
                        },
                        enabled = title.isNotBlank() && !saving.value && !loadingCover.value,
                    ) { Text(uiText(R.string.mp_luu_a306970)) }
                }
                Column(
                    Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        val pickedCover = picked.value
                        Box(Modifier.size(112.dp).clip(RoundedCornerShape(7.dp)).background(panel), contentAlignment = Alignment.Center) {
                            when {
                                pickedCover != null -> Image(pickedCover.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                coverRemoved -> Text(uiText(R.string.mp_khong_co_anh_bia_2665f35), color = muted, style = MaterialTheme.typography.labelSmall)
                                cover.value.isNotBlank() -> preview?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                                // The file's own cover, without the edited one the app shows for it.
                                else -> CompositionLocalProvider(LocalEditedCovers provides LocalEditedCovers.current - trackId) {
                                    CoverArt(track.uri, track.video, track.title, Modifier.fillMaxSize(), pixels = 384, online = albumQuery(track))
                                }
                            }
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(uiText(R.string.mp_anh_bia_7a6b971), style = MaterialTheme.typography.titleSmall)
                            if (loadingCover.value) Text(uiText(R.string.mp_ang_oc_anh_51ecad8), color = muted, style = MaterialTheme.typography.labelSmall)
                            else if (pickedCover != null) Text(uiText(R.string.mp_a_cat_khung_thu_nho_va_nen_thanh_webp_4a8a093), color = muted, style = MaterialTheme.typography.labelSmall)
                            OutlinedButton(onClick = { coverPicker.launch(arrayOf("image/*")) }, enabled = !loadingCover.value) { Text(uiText(R.string.mp_chon_anh_bia_d8a0261)) }
                            TextButton(
                                onClick = { picked.value = null; cover.value = ""; coverRemoved = true },
                                enabled = pickedCover != null || !coverRemoved,
                            ) { Text(uiText(R.string.mp_bo_anh_bia_0289119)) }
                            TextButton(
                                onClick = { picked.value = null; cover.value = ""; coverRemoved = false },
                                enabled = pickedCover != null || coverRemoved || cover.value.isNotBlank(),
                            ) { Text(uiText(R.string.mp_dung_anh_bia_goc_0dbc147)) }
                        }
                    }
                    TagField("Tên bài hát", title) { title = it }
                    TagField(uiText(R.string.mp_nghe_si_001bc3e), artist) { artist = it }
                    TagField("Album", album) { album = it }
                    Box {
                        OutlinedTextField(
                            value = genre,
                            onValueChange = { genre = it.take(200) },
                            label = { Text(uiText(R.string.mp_the_loai_52cba47)) },
                            singleLine = true,
                            trailingIcon = {
                                if (genreChoices.isNotEmpty()) IconButton(onClick = { genreMenu = true }) { Icon(Icons.Rounded.ArrowDropDown, null) }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        DropdownMenu(expanded = genreMenu, onDismissRequest = { genreMenu = false }) {
                            genreChoices.forEach { choice ->
                                DropdownMenuItem(text = { Text(choice) }, onClick = { genre = choice; genreMenu = false })
                            }
                        }
                    }
                    TagField("Nghệ sĩ album", albumArtist) { albumArtist = it }
                    TagField("Nhạc sĩ", composer) { composer = it }
                    TagField("Nhóm", grouping) { grouping = it }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TagField("Số bài", trackNumber, Modifier.weight(1f), KeyboardType.Number) { trackNumber = it }
                        TagField("Số đĩa", discNumber, Modifier.weight(1f), KeyboardType.Number) { discNumber = it }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TagField("Năm", year, Modifier.weight(1f), KeyboardType.Number) { year = it }
                        TagField("BPM", bpm, Modifier.weight(1f), KeyboardType.Number) { bpm = it }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Đánh giá", Modifier.weight(1f), color = muted)
                        // Tapping the star of the current rating clears it.
                        (1..5).forEach { star ->
                            IconButton(onClick = { rating = if (rating == star) 0 else star }) {
                                Icon(if (star <= rating) Icons.Rounded.Star else Icons.Rounded.StarBorder, "$star", tint = accent)
                            }
                        }
                    }
                    TagField("Ghi chú", comment) { comment = it }
                    OutlinedTextField(
                        value = lyrics.value,
                        onValueChange = { lyrics.value = it.take(131072) },
                        label = { Text(uiText(R.string.mp_loi_bai_hat_8b3dbe0)) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 320.dp),
                    )
                    TextButton(
                        onClick = { lyricsPicker.launch(arrayOf("text/*", "application/octet-stream")) },
                        modifier = Modifier.align(Alignment.End),
                    ) { Text(uiText(R.string.mp_chon_tep_loi_dd03633)) }
                    Text(uiText(R.string.mp_thong_tin_tep_03047e3), style = MaterialTheme.typography.titleSmall)
                    info?.let {
                        Text(it.format, color = muted, style = MaterialTheme.typography.bodySmall)
                        Text(it.location, color = muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

@Composable
private fun TagField(
    label: String,
    value: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboard: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.take(200)) },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        modifier = modifier,
    )
}

/**
 * The track's file facts and its play statistics. Composer and year come from the stored
 * overrides, else from the file. Reset clears the statistics; the count shown follows playStat
 * once the history is read again.
 */
@Composable
fun TrackDetailsDialog(track: LocalMedia, overrides: TrackTags?, playStat: PlayStat?, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val info by produceState<TrackFileInfo?>(null, track.id) { value = readDetailsFileInfo(context, track) }
    val resetting = remember(track.id) { mutableStateOf(false) }
    val shown = overrides?.apply(track) ?: track
    val dates = remember { java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(shown.title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (shown.artist.isNotBlank()) Text(shown.artist, color = muted)
                Text(uiText(R.string.mp_thong_tin_tep_03047e3), style = MaterialTheme.typography.titleSmall)
                DetailLine("Vị trí", info?.location)
                DetailLine("Định dạng", info?.format)
                DetailLine("Ngày thêm", info?.dateAdded?.let { dates.format(java.util.Date(it)) })
                DetailLine("Nhạc sĩ", overrides?.composer ?: info?.composer)
                DetailLine("Năm", overrides?.year ?: info?.year)
                if (playStat == null) {
                    Text(uiText(R.string.mp_thong_ke_xuat_hien_sau_khi_ban_phat_nhac_f475664), color = muted)
                } else {
                    DetailLine("Số lần phát", playStat.count.toString())
                    DetailLine("Lần phát gần nhất", playStat.lastPlayed.takeIf { it > 0 }?.let { dates.format(java.util.Date(it)) })
                    DetailLine("Số lần bỏ qua", playStat.skips.toString())
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text(uiText(R.string.mp_ong_d2b73ab)) } },
        dismissButton = {
            if (playStat != null) TextButton(
                onClick = {
                    resetting.value = true
                    scope.launch { clearTrackHistory(context, track, resetting) }
                },
                enabled = !resetting.value,
            ) { Text(uiText(R.string.mp_at_lai_38f5bb9)) }
        },
    )
}

/** One fact of the details dialog; a blank value leaves the line out. */
@Composable
private fun DetailLine(label: String, value: String?) {
    if (value.isNullOrBlank()) return
    Column {
        Text(label, color = muted, style = MaterialTheme.typography.labelSmall)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}
