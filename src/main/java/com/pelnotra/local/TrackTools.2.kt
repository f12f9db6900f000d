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
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
    val prefs = getSharedPreferences("track_tags", Context.MODE_PRIVATE).edit()
    if (tags == null) prefs.remove(id) else prefs.putString(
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
    prefs.apply()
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
    val initialName = track.title
    // Starts with the track title. Only for RENAME is it replaced with the provider's display
    // name, read on the IO dispatcher, falling back to the title when the query fails or finds no
    // row.
    val currentName by produceState(initialValue = initialName, key1 = trackId, key2 = tool) {
        if (tool == TrackTool.RENAME) {
            value = withContext(Dispatchers.IO) { mediaDisplayName(context, track.uri) ?: track.title }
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
                        label = { },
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
                TrackTool.LYRICS -> TextButton(onClick = { lyricsPicker.launch(arrayOf("text/*", "application/octet-stream")) }) { }
                // The name is trimmed before onRename, so leading or trailing spaces are not
                // passed on.
                TrackTool.RENAME -> TextButton(onClick = { onRename(fileName.trim()) }, enabled = cleanName) { }
                TrackTool.DELETE -> TextButton(onClick = onDelete) { }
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
    val changed = rememberUpdatedState(onChanged)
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
        changed.value(value.track, uri)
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
            withContext(Dispatchers.IO) { runCatching { changeMediaFile(context, change) } }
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
        approve.value = { change, intent, mediaStore ->
            pending = change
            changedByMediaStore = mediaStore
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
private fun mediaDisplayName(context: Context, uri: Uri): String? = runCatching {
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
            return android.provider.DocumentsContract.renameDocument(resolver, uri, name) ?: throw java.io.IOException("Rename failed")
        }
        if (!android.provider.DocumentsContract.deleteDocument(resolver, uri)) throw java.io.IOException("Delete failed")
        return null
    }
    // URIs that are neither documents nor MediaStore items are rejected here.
    if (uri.authority != MediaStore.AUTHORITY) throw java.io.IOException("File provider unavailable")
    if (name == null) {
        // Zero deleted rows counts as failure.
        if (resolver.delete(uri, null, null) == 0) throw java.io.IOException("Delete failed")
        return null
    }
    val values = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, name) }
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
        // Up to Android 9 the file is renamed on disk and its indexed path updated.
        val path = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: throw java.io.IOException("Missing file path")
        val source = java.io.File(path)
        val target = java.io.File(source.parentFile, name)
        // Renaming to the same name changes nothing and keeps the URI.
        if (source == target) return uri
        // An existing target is never overwritten; the change fails instead.
        if (target.exists() || !source.renameTo(target)) throw java.io.IOException("Rename failed")
        // The new path and display name are written to the index together. If that fails, the file
        // is moved back before the error is rethrown, so disk and index keep the old name.
        return try {
            values.put(MediaStore.MediaColumns.DATA, target.absolutePath)
            if (resolver.update(uri, values, null, null) == 0) throw java.io.IOException("Index update failed")
            uri
        } catch (error: Exception) {
            target.renameTo(source)
            throw error
        }
    }
    // From Android 10 on, updating DISPLAY_NAME lets the media provider rename the file itself; if
    // no rows are updated, the rename counts as failed.
    if (resolver.update(uri, values, null, null) == 0) throw java.io.IOException("Rename failed")
    return uri
}
