/*
 * STAND-IN for the device's media store (the "media" content provider), which Robolectric lacks.
 * Compiled with the tests and the start only, never with the app. It lists the real audio and video
 * files under one folder (sub-folders are the media's folders), reads each file's title, artist,
 * album, album artist, genre, track, disc and duration from the file itself (jaudiotagger for audio
 * tags, jcodec for a video's duration and size), and answers the queries, opens, renames, deletes
 * and inserts the app makes, like MediaStore: rows of content://media/<volume>/audio|video/media,
 * items .../<id> with stable ids (kept in the folder's .media-ids file). Reading the collections needs
 * READ_MEDIA_AUDIO / READ_MEDIA_VIDEO, as on a device. MediaMetadataRetriever gets the same facts
 * (and the video's frames) through Robolectric's ShadowMediaMetadataRetriever, and a song's tag
 * picture through EmbeddedPictureStandIn.
 */
package stubs.media

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.util.Properties
import java.util.logging.Level
import java.util.logging.Logger
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.jcodec.scale.ColorUtil
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

class MediaStoreStandIn : ContentProvider() {
    /** The folder whose files this store lists. */
    lateinit var folder: File
        private set

    /** What a file says about itself; read once per file revision (size and modification time). */
    private class Facts(
        val revision: String, val title: String?, val artist: String?, val album: String?,
        val albumArtist: String?, val genre: String?, val track: String?, val disc: String?,
        val duration: Long, val width: Int, val height: Int, val frameTimesUs: List<Long>, val picture: ByteArray? = null,
    )
    private val facts = HashMap<String, Facts>()

    override fun onCreate() = true

    /**
     * For a collection URI this stub gives null, where MediaStore answers with a directory type;
     * for an item it gives the MIME type of the file's extension.
     */
    override fun getType(uri: Uri): String? = synchronized(this) { fileOf(uri)?.let { mimeOf(it.name) } }

    /**
     * This stub ignores sortOrder, so rows always come ordered by id.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        synchronized(this) {
            val (kind, id) = parse(uri) ?: throw IllegalArgumentException("Unknown URI $uri")
            val ids = loadIds()
            val rows = if (id != null) {
                listOfNotNull(ids.fileOf(id)?.takeIf { it.exists() }?.let { id to it })
            } else {
                // Like MediaStore, a collection shows only what the app may read, and no pending items.
                val allowed = buildSet {
                    // Without the permission, a collection here is empty, while MediaStore still
                    // lists the items that the calling app added itself.
                    if (granted(Manifest.permission.READ_MEDIA_AUDIO)) add(Kind.AUDIO)
                    if (granted(Manifest.permission.READ_MEDIA_VIDEO)) add(Kind.VIDEO)
                }
                mediaFiles().filter { kindOf(it.name) in allowed && kindOf(it.name) == kind }
                    .map { ids.idOf(it) to it }.filter { (rowId, _) -> ids.getProperty("pending.$rowId") == null }
            }
            ids.save()
            val columns = projection ?: COLUMNS
            columns.firstOrNull { it !in COLUMNS }?.let { throw IllegalArgumentException("Invalid column $it") }
            return MatrixCursor(columns).apply {
                rows.sortedBy { it.first }.forEach { (rowId, file) ->
                    val facts = factsOf(file).also { publish(ContentUris.withAppendedId(collection(kindOf(file.name)!!), rowId), file, it) }
                    if (matches(selection, selectionArgs) { value(it, rowId, file, facts, ids) }) addRow(columns.map { value(it, rowId, file, facts, ids) })
                }
                setNotificationUri(context!!.contentResolver, uri)
            }
        }
    }

    /** A selection of "column = ?" / "column != ?" terms joined by AND, each compared with its argument. */
    private fun matches(selection: String?, args: Array<out String>?, value: (String) -> Any?): Boolean =
        selection.isNullOrBlank() || selection.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)).withIndex().all { (index, term) ->
            val (column, operator) = Regex("""(\w+)\s*(!?=)\s*\?""").matchEntire(term.trim())?.destructured
                ?: throw IllegalArgumentException("Unsupported selection $selection")
            (value(column)?.toString() == args?.getOrNull(index)) == (operator == "=")
        }

    /**
     * This stub opens the file in the requested mode with no permission check, where MediaStore
     * enforces access.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = synchronized(this) { fileOf(uri) } ?: throw FileNotFoundException("No item $uri")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /** Creates an item like MediaStore: an empty file named by DISPLAY_NAME under RELATIVE_PATH. */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = synchronized(this) {
        val kind = parse(uri)?.first ?: return null
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: return null
        val relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: if (kind == Kind.VIDEO) "Movies/" else "Music/"
        val directory = File(folder, relative).apply { mkdirs() }
        var file = File(directory, name)
        var copy = 1
        // An existing name gets a number, as MediaStore does.
        while (file.exists()) file = File(directory, "${name.substringBeforeLast('.')} (${copy++}).${name.substringAfterLast('.')}")
        if (!file.createNewFile()) return null
        val ids = loadIds()
        val id = ids.idOf(file)
        if (values.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 1) ids.setProperty("pending.$id", "1")
        if (values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE) == true) ids.setProperty("ringtone.$id", "1")
        ids.save()
        ContentUris.withAppendedId(collection(kind), id).also(::changed)
    }

    /** Renames (DISPLAY_NAME, or DATA on old systems) and clears IS_PENDING. */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = synchronized(this) {
        val id = parse(uri)?.second ?: return 0
        val ids = loadIds()
        val file = ids.fileOf(id)?.takeIf { it.exists() } ?: return 0
        values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING)?.let { if (it == 0) ids.remove("pending.$id") else ids.setProperty("pending.$id", "1") }
        val target = values?.getAsString(MediaStore.MediaColumns.DATA)?.let(::File)
            ?: values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)?.let { name ->
                // A name that isn't a plain file name is refused.
                if (name.isBlank() || '/' in name || name.startsWith(".")) return 0
                File(file.parentFile, name)
            }
        if (target != null && target != file) {
            // An existing file is never replaced.
            if (target.exists() || !file.renameTo(target)) return 0
            ids.setProperty("id.${relative(target)}", id.toString()); ids.remove("id.${relative(file)}")
        }
        ids.save()
        changed(uri)
        1
    }

    /**
     * Here a collection URI deletes nothing and the selection is ignored, whereas MediaStore
     * deletes every row the selection matches.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = synchronized(this) {
        val id = parse(uri)?.second ?: return 0
        val ids = loadIds()
        val file = ids.fileOf(id) ?: return 0
        if (!file.delete()) return 0
        ids.remove("id.${relative(file)}"); ids.remove("pending.$id"); ids.remove("ringtone.$id"); ids.save()
        changed(uri)
        1
    }

    private enum class Kind { AUDIO, VIDEO }

    /** (kind, id or null for the collection) of a media URI. */
    private fun parse(uri: Uri): Pair<Kind, Long?>? {
        val segments = uri.pathSegments
        // The volume segment is not checked, so every volume name reaches the same folder.
        if (uri.authority != MediaStore.AUTHORITY || segments.getOrNull(2) != "media") return null
        val kind = when (segments[1]) { "audio" -> Kind.AUDIO; "video" -> Kind.VIDEO; else -> return null }
        return kind to segments.getOrNull(3)?.toLongOrNull()
    }

    private fun collection(kind: Kind) = if (kind == Kind.AUDIO) MediaStore.Audio.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    private fun fileOf(uri: Uri): File? = parse(uri)?.second?.let { loadIds().fileOf(it) }?.takeIf { it.exists() }

    private fun granted(permission: String) = context!!.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun changed(uri: Uri) = context!!.contentResolver.notifyChange(uri, null)

    private fun mediaFiles(): List<File> = folder.walkTopDown().onEnter { !it.name.startsWith(".") || it == folder }
        .filter { it.isFile && !it.name.startsWith(".") && kindOf(it.name) != null }.sortedBy { it.path }.toList()

    private fun relative(file: File) = file.relativeTo(folder).path

    /** The ids, one per file, that stay with a file across restarts and renames. */
    private inner class Ids : Properties() {
        fun idOf(file: File): Long = getProperty("id.${relative(file)}")?.toLong()
            ?: ((getProperty("next")?.toLong() ?: 1L).also { setProperty("id.${relative(file)}", it.toString()); setProperty("next", (it + 1).toString()) })
        fun fileOf(id: Long): File? = stringPropertyNames().firstOrNull { it.startsWith("id.") && getProperty(it) == id.toString() }
            ?.let { File(folder, it.removePrefix("id.")) }
        fun save() = File(folder, ".media-ids").outputStream().use { store(it, null) }
    }
    private fun loadIds() = Ids().apply { File(folder, ".media-ids").takeIf { it.exists() }?.inputStream()?.use { load(it) } }

    /** The facts of a file, read again when its size or modification time changed. */
    private fun factsOf(file: File): Facts {
        val revision = "${file.length()}:${file.lastModified()}"
        facts[file.path]?.takeIf { it.revision == revision }?.let { return it }
        return read(file, revision).also { facts[file.path] = it }
    }

    /**
     * Only the MP4 container is read. An mkv or webm file fails here and gets duration 0, width
     * and height 0 and no frames, while MediaStore reads such files. Videos also get no title or
     * artist from the file.
     */
    private fun read(file: File, revision: String): Facts = if (kindOf(file.name) == Kind.VIDEO) runCatching {
        NIOUtils.readableChannel(file).use { channel ->
            val meta = MP4Demuxer.createMP4Demuxer(channel).videoTrack.meta
            val frames = meta.totalFrames
            val durationUs = (meta.totalDuration * 1_000_000).toLong()
            Facts(revision, null, null, null, null, null, null, null, durationUs / 1000,
                meta.videoCodecMeta.size.width, meta.videoCodecMeta.size.height,
                (0 until frames).map { it * durationUs / frames })
        }
    }.getOrElse { Facts(revision, null, null, null, null, null, null, null, 0, 0, 0, emptyList()) }
    else runCatching {
        val audio = AudioFileIO.read(file)
        val tag = audio.tag
        fun field(key: FieldKey) = tag?.getFirst(key)?.takeIf { it.isNotBlank() }
        Facts(revision, field(FieldKey.TITLE), field(FieldKey.ARTIST), field(FieldKey.ALBUM), field(FieldKey.ALBUM_ARTIST),
            field(FieldKey.GENRE), field(FieldKey.TRACK), field(FieldKey.DISC_NO),
            (audio.audioHeader.preciseTrackLength * 1000).toLong(), 0, 0, emptyList(), tag?.firstArtwork?.binaryData)
    }.getOrElse { Facts(revision, null, null, null, null, null, null, null, 0, 0, 0, emptyList()) }

    /** One column of a row. */
    private fun value(column: String, id: Long, file: File, facts: Facts, ids: Ids): Any? {
        val kind = kindOf(file.name)!!
        return when (column) {
            MediaStore.MediaColumns._ID -> id
            MediaStore.MediaColumns.DATA -> file.absolutePath
            MediaStore.MediaColumns.DISPLAY_NAME -> file.name
            MediaStore.MediaColumns.TITLE -> facts.title ?: file.nameWithoutExtension
            MediaStore.MediaColumns.MIME_TYPE -> mimeOf(file.name)
            MediaStore.MediaColumns.SIZE -> file.length()
            MediaStore.MediaColumns.DATE_ADDED -> java.nio.file.Files.readAttributes(file.toPath(), java.nio.file.attribute.BasicFileAttributes::class.java).creationTime().toMillis() / 1000
            MediaStore.MediaColumns.DATE_MODIFIED -> file.lastModified() / 1000
            MediaStore.MediaColumns.DURATION -> facts.duration
            MediaStore.MediaColumns.ARTIST -> facts.artist ?: MediaStore.UNKNOWN_STRING
            MediaStore.MediaColumns.ALBUM -> facts.album ?: file.parentFile!!.name
            MediaStore.MediaColumns.ALBUM_ARTIST -> facts.albumArtist
            MediaStore.MediaColumns.GENRE -> facts.genre
            MediaStore.MediaColumns.CD_TRACK_NUMBER -> facts.track
            MediaStore.MediaColumns.DISC_NUMBER -> facts.disc
            MediaStore.MediaColumns.RELATIVE_PATH -> file.parentFile!!.relativeTo(folder).path.let { if (it.isEmpty()) "" else "$it/" }
            MediaStore.MediaColumns.BUCKET_DISPLAY_NAME -> file.parentFile!!.name
            MediaStore.MediaColumns.WIDTH -> facts.width
            MediaStore.MediaColumns.HEIGHT -> facts.height
            MediaStore.MediaColumns.IS_PENDING -> if (ids.getProperty("pending.$id") != null) 1 else 0
            MediaStore.Audio.AudioColumns.IS_MUSIC -> if (kind == Kind.AUDIO && ids.getProperty("ringtone.$id") == null) 1 else 0
            MediaStore.Audio.AudioColumns.IS_RINGTONE -> if (ids.getProperty("ringtone.$id") != null) 1 else 0
            MediaStore.MediaColumns.VOLUME_NAME -> MediaStore.VOLUME_EXTERNAL_PRIMARY
            else -> null
        }
    }

    private val published = HashMap<String, String>()

    /** Hands a file's facts and frames to ShadowMediaMetadataRetriever under the item's URI and path. */
    private fun publish(uri: Uri, file: File, facts: Facts) {
        // A retriever learns of a file only after a query has listed it, while a device's
        // MediaMetadataRetriever reads any file it is given.
        if (published[uri.toString()] == facts.revision) return
        published[uri.toString()] = facts.revision
        listOf(DataSource.toDataSource(context!!, uri), DataSource.toDataSource(file.absolutePath)).forEach { source ->
            mapOf(
                MediaMetadataRetriever.METADATA_KEY_TITLE to facts.title, MediaMetadataRetriever.METADATA_KEY_ARTIST to facts.artist,
                MediaMetadataRetriever.METADATA_KEY_ALBUM to facts.album, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST to facts.albumArtist,
                MediaMetadataRetriever.METADATA_KEY_GENRE to facts.genre, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER to facts.track,
                MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER to facts.disc, MediaMetadataRetriever.METADATA_KEY_DURATION to facts.duration.toString(),
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE to mimeOf(file.name),
                MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO to if (kindOf(file.name) == Kind.AUDIO) "yes" else null,
                MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO to if (kindOf(file.name) == Kind.VIDEO) "yes" else null,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to facts.width.takeIf { it > 0 }?.toString(),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to facts.height.takeIf { it > 0 }?.toString(),
            ).forEach { (key, value) -> if (value != null) ShadowMediaMetadataRetriever.addMetadata(source, key, value) }
            EmbeddedPictureStandIn.setPicture(source, facts.picture)
            facts.frameTimesUs.forEachIndexed { index, time -> frame(file, index)?.let { ShadowMediaMetadataRetriever.addFrame(source, time, it) } }
        }
    }

    /** One decoded frame of a video as a Bitmap. */
    private fun frame(file: File, index: Int): Bitmap? = runCatching {
        val picture = FrameGrab.getFrameFromFile(file, index)
        val rgb = org.jcodec.common.model.Picture.create(picture.width, picture.height, ColorSpace.RGB)
        ColorUtil.getTransform(picture.color, ColorSpace.RGB).transform(picture, rgb)
        val data = rgb.getPlaneData(0)
        val pixels = IntArray(picture.width * picture.height) { i ->
            // jcodec keeps samples as signed bytes centred on 0.
            fun channel(c: Int) = data[i * 3 + c] + 128
            (0xFF shl 24) or (channel(0) shl 16) or (channel(1) shl 8) or channel(2)
        }
        Bitmap.createBitmap(pixels, picture.width, picture.height, Bitmap.Config.ARGB_8888)
    }.getOrNull()

    companion object {
        /** Every column the stand-in answers. */
        private val COLUMNS = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DURATION,
            MediaStore.MediaColumns.ARTIST, MediaStore.MediaColumns.ALBUM, MediaStore.MediaColumns.ALBUM_ARTIST,
            MediaStore.MediaColumns.GENRE, MediaStore.MediaColumns.CD_TRACK_NUMBER, MediaStore.MediaColumns.DISC_NUMBER,
            MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
            MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.IS_PENDING,
            MediaStore.Audio.AudioColumns.IS_MUSIC, MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.VOLUME_NAME,
        )

        private val AUDIO = mapOf("wav" to "audio/x-wav", "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "flac" to "audio/flac",
            "ogg" to "audio/ogg", "opus" to "audio/ogg", "aac" to "audio/aac")
        private val VIDEO = mapOf("mp4" to "video/mp4", "mkv" to "video/x-matroska", "webm" to "video/webm", "3gp" to "video/3gpp")

        private fun kindOf(name: String): Kind? = name.substringAfterLast('.', "").lowercase().let {
            if (it in AUDIO) Kind.AUDIO else if (it in VIDEO) Kind.VIDEO else null
        }

        private fun mimeOf(name: String) = name.substringAfterLast('.', "").lowercase().let { AUDIO[it] ?: VIDEO[it] }

        // jaudiotagger logs every read; the stand-in keeps quiet.
        private val quiet = Logger.getLogger("org.jaudiotagger").apply { level = Level.OFF }

        /**
         * Registers the stand-in as the "media" provider of the current Robolectric application,
         * listing the files under [folder].
         */
        @JvmStatic
        fun install(folder: File): MediaStoreStandIn {
            quiet.level = Level.OFF
            return Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY).also { it.folder = folder.apply { mkdirs() } }
        }
    }
}
