/*
 * Finds, downloads and caches album covers or artist portraits from MusicBrainz, Cover Art
 * Archive, Wikidata and Wikimedia Commons. get is the entry point and runs its whole body under
 * one mutex. It checks the in-memory LruCache, then a hashed .image/.json pair in the app cache
 * directory, and only then, if downloading is allowed and no back-off window is open, the network.
 * On the network path, findCover or findArtist picks a candidate, fetch downloads it from allowed
 * hosts only, decode downsamples it, and save and prune update the disk cache. The request
 * timestamps and retry deadlines are shared mutable fields; get touches them only inside that
 * lock.
 */
package com.pelnotra.local

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.text.Html
import android.util.AtomicFile
import android.util.LruCache

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object OnlineArtwork {
    /**
     * 30 days in milliseconds (2,592,000,000). readCached ignores entries whose saved wall-clock
     * time is older than this.
     */
    private const val CACHE_AGE = 30L * 24 * 60 * 60 * 1000
    /**
     * Total size of .image files that prune keeps on disk: 24 MiB.
     */
    private const val MAX_CACHE = 24L * 1024 * 1024
    /**
     * Largest accepted image download and cached image file, 2 MiB; larger responses are dropped
     * before or while reading.
     */
    private const val MAX_IMAGE = 2 * 1024 * 1024
    /**
     * Sent on every request made by fetch.
     */
    private const val USER_AGENT = "MusicPlayerAndroid/0.1.3 (https://musicplayer.example/)"

    /**
     * Serializes every get call, so the caches, retry deadlines and MusicBrainz pacing are never
     * updated concurrently.
     */
    private val lock = Mutex()
    /**
     * Weighed by bitmap bytes against an 8 MiB budget. A 768×768 bitmap at 4 bytes per pixel takes
     * 2,359,296 bytes, so about three fit.
     */
    private val memory = object : LruCache<String, DownloadedArtwork>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: DownloadedArtwork) = value.bitmap.allocationByteCount
    }
    /**
     * Maps a cache key to the elapsedRealtime before which that key is not downloaded again; only
     * the newest 256 keys are remembered.
     */
    private val retryAfter = LruCache<String, Long>(256)
    /**
     * Remembers successful artist lookups by normalized name; failed lookups are not stored and
     * are searched again.
     */
    private val artists = LruCache<String, WikiArtist>(96)
    /**
     * Starts at -1100 so the first request's computed delay is at most zero.
     */
    private var lastMusicBrainz = -1100L
    /**
     * elapsedRealtime deadline set after a MusicBrainz IOException; until then mbJson returns null
     * without a request.
     */
    private var musicBrainzRetryAt = 0L
    /**
     * elapsedRealtime deadline set in get after any IOException; until then no downloads start.
     */
    private var networkRetryAt = 0L

    /**
     * id is a Wikidata item id, and file is the first non-blank image filename from its claims, or
     * null.
     */
    private data class WikiArtist(val id: String, val file: String?)

    /**
     * Runs without the lock and neither decodes nor checks age, so it can return true for an entry
     * that readCached later rejects as expired.
     */
    fun hasCachedCover(context: Context, query: ArtworkQuery): Boolean {
        val key = cacheKey(query)
        if (memory[key] != null) return true
        val directory = File(context.cacheDir, "online-artwork")
        val image = File(directory, "$key.image")
        return image.length() in 1..MAX_IMAGE && File(directory, "$key.json").isFile
    }

    /**
     * SHA-256 of normalized artist, a NUL separator and normalized album, so ("a b", "c") and
     * ("a", "b c") differ. Portrait queries still include the album in the key.
     */
    private fun cacheKey(query: ArtworkQuery) = hash(
        normalized(query.artist) + "\u0000" + normalized(query.album)
    )

    suspend fun get(
        context: Context,
        query: ArtworkQuery,
        download: Boolean
    ): DownloadedArtwork? {
        // The artist must be usable in every case; the album is required only for covers, not
        // portraits.
        if (!usable(query.artist) || (!query.portrait && !usable(query.album))) return null
        return withContext(Dispatchers.IO) {
            lock.withLock {
                val key = cacheKey(query)
                memory[key]?.let { return@withContext it }
                val directory = File(context.cacheDir, "online-artwork")
                // Without a cache directory and without permission to download, nothing can be
                // found.
                if (!directory.exists() && !download) return@withContext null

                val image = File(directory, "$key.image")
                val meta = AtomicFile(File(directory, "$key.json"))
                // readCached turns every failure into null, which falls through to the download
                // path.
                readCached(image, meta)?.let {
                    memory.put(key, it)
                    return@withContext it
                }
                if (!download) return@withContext null
                val now = SystemClock.elapsedRealtime()
                // Skips the download if the global network pause or this key's own retry window is
                // still open.
                if (now < networkRetryAt || now < (retryAfter[key] ?: 0L)) return@withContext null

                try {
                    // Portraits come from Wikidata/Commons; covers come from MusicBrainz, with
                    // Wikidata as a fallback.
                    val candidate = if (query.portrait) findArtist(query.artist) else findCover(query)
                    val bytes = candidate?.let { fetch(it.image, MAX_IMAGE, "image/") }
                    val bitmap = bytes?.let(::decode)
                    if (candidate == null || bytes == null || bitmap == null) {
                        // A miss, an empty download or an undecodable image blocks this key for 12
                        // hours (43,200,000 ms).
                        retryAfter.put(key, now + 43200000L)
                        return@withContext null
                    }
                    // The directory is created only when there is something to save. prune runs
                    // after save, so the new image, being newest, is kept.
                    directory.mkdirs()
                    save(image, bytes, meta, candidate.credit)
                    prune(directory)
                    return@withContext DownloadedArtwork(bitmap, candidate.credit).also {
                        memory.put(key, it)
                    }
                } catch (error: IOException) {
                    // Network trouble pauses all downloads for a minute.
                    networkRetryAt = SystemClock.elapsedRealtime() + 60000L
                    return@withContext null
                } catch (error: JSONException) {
                    // A malformed JSON response blocks only this key, and only for one minute.
                    retryAfter.put(key, now + 60000L)
                    return@withContext null
                }
            }
        }
    }

    /**
     * Builds a MusicBrainz search with escaped, quoted values, then keeps only groups whose
     * normalized title and rebuilt artist credit match the query exactly.
     */
    private suspend fun findCover(query: ArtworkQuery): ArtworkCandidate? {
        val search = "releasegroup:\"${quoted(query.album)}\" AND artist:\"${quoted(query.artist)}\""
        val groups = musicBrainz("release-group", search)?.optJSONArray("release-groups")
            .objects().filter {
                normalized(it.optString("title")) == normalized(query.album) &&
                    it.artistCredit() == normalized(query.artist)
            }
        val ids = groups.map { it.optString("id") }
            .filter { it.isMbid() }
            .distinct()
        // Several different release groups make the match ambiguous.
        if (ids.size > 1) return null
        // If MusicBrainz finds nothing or is in back-off, Wikidata is tried for a release group
        // id.
        val id = ids.singleOrNull()
            ?: wikiReleaseId(query)
            ?: return null
        // The 500-pixel front image of the release group, credited to its cover-art page.
        return ArtworkCandidate(
            "https://coverartarchive.org/release-group/$id/front-500",
            ArtworkCredit("Cover Art Archive", "https://musicbrainz.org/release-group/$id/cover-art")
        )
    }

    /**
     * Needs the artist's Wikidata image file, then reads its URL and licence metadata from the
     * Commons imageinfo API.
     */
    private suspend fun findArtist(artist: String): ArtworkCandidate? {
        val entry = wikiArtist(artist) ?: return null
        val file = entry.file ?: return null
        val encodedTitle = encode("File:$file")
        val url = "https://commons.wikimedia.org/w/api.php?action=query&format=json&formatversion=2&prop=imageinfo&iiprop=url%7Cextmetadata&iiurlwidth=480&titles=$encodedTitle"
        val info = json(url)
            ?.optJSONObject("query")
            ?.optJSONArray("pages")
            ?.optJSONObject(0)
            ?.optJSONArray("imageinfo")
            ?.optJSONObject(0) ?: return null
        val meta = info.optJSONObject("extmetadata") ?: return null
        val license = meta.optJSONObject("LicenseShortName")?.optString("value").orEmpty().plain()
        // Accepts public domain, CC0, or CC BY / CC BY-SA versions such as "CC BY-SA 4.0" or "CC
        // BY 2.5"; any other licence yields no candidate.
        if (license !in setOf("Public domain", "CC0") &&
            !license.matches(Regex("""CC BY(?:-SA)? [234]\.[05]"""))
        ) return null
        val author = meta.optJSONObject("Artist")?.optString("value").orEmpty().plain()
        // CC BY licences require attribution, so an image without an author is refused.
        if (license.startsWith("CC BY") && author.isBlank()) return null
        val page = info.optString("descriptionurl")
            .takeIf { it.startsWith("https://commons.wikimedia.org/wiki/") }
            ?: return null
        // Prefers the 480-pixel-wide thumbnail requested by iiurlwidth and falls back to the full
        // URL; both must be on Wikimedia upload hosts.
        val image = info.optString("thumburl").ifBlank { info.optString("url") }
            .takeIf { it.startsWith("https://upload.wikimedia.org/") || it.startsWith("https://thumb.wikimedia.org/") }
            ?: return null
        // An http Creative Commons link is upgraded to https; any other link becomes empty.
        val licenseUrl = meta.optJSONObject("LicenseUrl")?.optString("value").orEmpty()
            .replaceFirst("http://creativecommons.org/", "https://creativecommons.org/")
            .takeIf { it.startsWith("https://creativecommons.org/") }.orEmpty()
        return ArtworkCandidate(
            image,
            ArtworkCredit("Wikimedia Commons", page, author, license, licenseUrl)
        )
    }

    /**
     * Among the album's Wikidata items, keeps those whose performers are exactly the artist's item
     * and collects their release group ids; more than one distinct id gives null.
     */
    private fun wikiReleaseId(query: ArtworkQuery): String? {
        val entry = wikiArtist(query.artist) ?: return null
        return wikiEntities(query.album).mapNotNull { (_, claims) ->
            // P175: performer, P436: MusicBrainz release group ID
            val artistIds = claimValues(claims, "P175").mapNotNull {
                (it as? JSONObject)?.optString("id")
            }.distinct()
            // List equality rejects items that credit several performers or a different one.
            if (artistIds != listOf(entry.id)) return@mapNotNull null
            claimValues(claims, "P436").filterIsInstance<String>().filter { it.isMbid() }
        }.flatten().distinct().singleOrNull()
    }

    /**
     * Succeeds only when exactly one matching item carries a well-formed MusicBrainz artist id;
     * two such items count as ambiguous and return null.
     */
    private fun wikiArtist(name: String): WikiArtist? {
        val key = normalized(name)
        artists[key]?.let { return it }
        val found = wikiEntities(name).mapNotNull { (id, claims) ->
            // P434: MusicBrainz artist ID, P18: image
            val hasMbid = claimValues(claims, "P434")
                .filterIsInstance<String>()
                .any { it.isMbid() }
            if (!hasMbid) return@mapNotNull null
            WikiArtist(
                id,
                claimValues(claims, "P18").filterIsInstance<String>().firstOrNull { it.isNotBlank() }
            )
        }.singleOrNull() ?: return null
        artists.put(key, found)
        return found
    }

    /**
     * Searches Wikidata, keeps hits whose label or matched text equals the name after
     * normalization, then loads the claims of every kept item in one call, in search order.
     */
    private fun wikiEntities(name: String): List<Pair<String, JSONObject>> {
        val url = "https://www.wikidata.org/w/api.php?action=wbsearchentities&language=en&format=json&limit=15&search=${encode(name)}"
        val searched = json(url)?.optJSONArray("search").objects()
            .filter {
                normalized(it.optString("label")) == normalized(name) ||
                    normalized(it.optJSONObject("match")?.optString("text").orEmpty()) == normalized(name)
            }
            .map { it.optString("id") }
            .filter { it.matches(Regex("""Q[1-9][0-9]*""")) }
            .distinct()
        if (searched.isEmpty()) return emptyList()
        // For example, "Q1|Q2" is sent URL-encoded as Q1%7CQ2.
        val ids = searched.joinToString("|")
        val entities = json("https://www.wikidata.org/w/api.php?action=wbgetentities&props=claims&format=json&ids=${encode(ids)}")
            ?.optJSONObject("entities") ?: return emptyList()
        return searched.mapNotNull { id ->
            entities.optJSONObject(id)?.optJSONObject("claims")?.let { id to it }
        }
    }

    /**
     * Drops deprecated statements and moves preferred ones first. The sort is stable, so other
     * statements keep their order.
     */
    private fun claimValues(claims: JSONObject, property: String): List<Any> =
        claims.optJSONArray(property).objects()
            .filter { it.optString("rank") != "deprecated" }
            .sortedByDescending { it.optString("rank") == "preferred" }
            .mapNotNull {
                it.optJSONObject("mainsnak")?.optJSONObject("datavalue")?.opt("value")
            }

    /**
     * A null array gives an empty list, and non-object entries are skipped.
     */
    private fun JSONArray?.objects(): List<JSONObject> = buildList {
        if (this@objects == null) return@buildList
        for (index in 0 until length()) {
            optJSONObject(index)?.let(::add)
        }
    }

    /**
     * Rebuilds the credited artist text from names and join phrases, so [{name:"A", joinphrase:" &
     * "}, {name:"B"}] becomes "a & b".
     */
    private fun JSONObject.artistCredit(): String {
        val credits = optJSONArray("artist-credit") ?: return ""
        return normalized(buildString {
            for (index in 0 until credits.length()) {
                val item = credits.optJSONObject(index) ?: continue
                val name = item.optString("name").ifBlank {
                    item.optJSONObject("artist")?.optString("name").orEmpty()
                }
                append(name).append(item.optString("joinphrase"))
            }
        })
    }

    private suspend fun musicBrainz(entity: String, query: String): JSONObject? =
        mbJson("$entity?query=${encode(query)}&limit=15&fmt=json")

    /**
     * Enforces pacing before each request. If the last request was at 10,000 and it is now 10,400,
     * this waits 700 ms. An IOException here only opens the MusicBrainz back-off and does not
     * reach get, while a JSONException still does.
     */
    private suspend fun mbJson(path: String): JSONObject? {
        if (SystemClock.elapsedRealtime() < musicBrainzRetryAt) return null
        // Keep at least 1.1 s between MusicBrainz requests.
        delay((lastMusicBrainz + 1100L - SystemClock.elapsedRealtime()).coerceAtLeast(0))
        lastMusicBrainz = SystemClock.elapsedRealtime()
        return try {
            json("https://musicbrainz.org/ws/2/$path")
        } catch (error: IOException) {
            musicBrainzRetryAt = SystemClock.elapsedRealtime() + 60000L
            null
        }
    }

    /**
     * Caps responses at 768 KiB. Malformed text throws JSONException, and a refused fetch gives
     * null.
     */
    private fun json(url: String): JSONObject? {
        val bytes = fetch(url, 768 * 1024, "application/json") ?: return null
        return JSONObject(bytes.toString(Charsets.UTF_8))
    }

    /**
     * Follows at most five redirect hops. It returns null for a disallowed host, a wrong content
     * type, an oversized body or any other status, and throws IOException on 429 and 5xx responses
     * so get pauses downloads.
     */
    private fun fetch(address: String, limit: Int, type: String): ByteArray? {
        var url = URL(address)
        // Redirects are followed by hand so every hop is checked against the allowed hosts.
        repeat(5) {
            val host = url.host.lowercase(Locale.ROOT)
            if (url.protocol != "https" ||
                (host !in setOf(
                    "musicbrainz.org",
                    "coverartarchive.org",
                    "www.wikidata.org",
                    "commons.wikimedia.org",
                    "upload.wikimedia.org",
                    "thumb.wikimedia.org",
                    "archive.org"
                ) && !host.endsWith(".archive.org"))
            ) return null
            val connection = (url.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 6000
                readTimeout = 8000
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Accept", if (type == "image/") "image/*" else type)
            }
            try {
                when (val code = connection.responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        // A prefix check, so "image/jpeg" passes for "image/" and
                        // "application/json; charset=utf-8" passes for JSON.
                        if (!(connection.contentType ?: "").startsWith(type, ignoreCase = true)) {
                            return null
                        }
                        // contentLength is -1 when unknown, which passes here; limitedBytes then
                        // enforces the cap while reading.
                        if (connection.contentLength > limit) return null
                        return connection.inputStream.use { stream -> stream.limitedBytes(limit) }
                    }
                    HttpURLConnection.HTTP_MOVED_PERM,
                    HttpURLConnection.HTTP_MOVED_TEMP,
                    HttpURLConnection.HTTP_SEE_OTHER,
                    307,
                    308 -> {
                        val location = connection.getHeaderField("Location") ?: return null
                        // A relative Location is resolved against the current URL, and http
                        // targets are upgraded to https before the next host check.
                        val target = URL(url, location).toExternalForm()
                        url = URL(
                            if (target.startsWith("http://")) target.replaceFirst("http://", "https://") else target
                        )
                    }
                    429,
                    HttpURLConnection.HTTP_INTERNAL_ERROR,
                    HttpURLConnection.HTTP_BAD_GATEWAY,
                    HttpURLConnection.HTTP_UNAVAILABLE,
                    HttpURLConnection.HTTP_GATEWAY_TIMEOUT ->
                        throw IOException("Artwork service status: $code")
                    else -> return null
                }
            } finally {
                connection.disconnect()
            }
        }
        // Reached when the fifth hop still redirects.
        return null
    }

    /**
     * Reads to the end of the stream; a body of exactly limit bytes is kept, and anything longer
     * gives null.
     */
    private fun InputStream.limitedBytes(limit: Int): ByteArray? {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val count = read(buffer)
            if (count < 0) return output.toByteArray()
            if (output.size() + count > limit) return null
            output.write(buffer, 0, count)
        }
    }

    /**
     * Reads only the bounds first, then doubles the sample size until the longer side is at most
     * 768. A 3000-pixel side gives 3000, 1500, then 750, so the sample is 4.
     */
    private fun decode(bytes: ByteArray): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        var sample = 1
        while (maxOf(options.outWidth, options.outHeight) / sample > 768) sample *= 2
        return BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample }
        )
    }

    /**
     * runCatching turns any exception, including a missing provider or page, into null.
     */
    private fun readCached(image: File, meta: AtomicFile): DownloadedArtwork? = runCatching {
        if (!image.isFile || image.length() > MAX_IMAGE || !meta.baseFile.isFile) return null
        val details = JSONObject(meta.readFully().toString(Charsets.UTF_8))
        // A missing saved value reads as 0, so the entry counts as expired.
        if (System.currentTimeMillis() - details.optLong("saved") >= CACHE_AGE) return null
        val bitmap = decode(image.readBytes()) ?: return null
        // Touching the file marks it recently used, so prune deletes it later than untouched
        // files.
        image.setLastModified(System.currentTimeMillis())
        DownloadedArtwork(
            bitmap,
            ArtworkCredit(
                details.getString("provider"),
                details.getString("page"),
                details.optString("author"),
                details.optString("license"),
                details.optString("licenseUrl")
            )
        )
    }.getOrNull()

    /**
     * Writes the image first, then the metadata, each through AtomicFile. A failed write is rolled
     * back and rethrown, and get treats it as network trouble. If only the metadata fails,
     * readCached ignores the leftover image.
     */
    private fun save(
        image: File,
        bytes: ByteArray,
        meta: AtomicFile,
        credit: ArtworkCredit
    ) {
        val details = JSONObject()
            .put("provider", credit.provider)
            .put("page", credit.page)
            .put("author", credit.author)
            .put("license", credit.license)
            .put("licenseUrl", credit.licenseUrl)
            .put("saved", System.currentTimeMillis())
        val imageOutput = AtomicFile(image)
        val imageBytes = imageOutput.startWrite()
        try {
            imageBytes.write(bytes)
            imageOutput.finishWrite(imageBytes)
        } catch (error: IOException) {
            imageOutput.failWrite(imageBytes)
            throw error
        }
        val detailsOutput = meta.startWrite()
        try {
            detailsOutput.write(details.toString().toByteArray(Charsets.UTF_8))
            meta.finishWrite(detailsOutput)
        } catch (error: IOException) {
            meta.failWrite(detailsOutput)
            throw error
        }
    }

    // Keeps the most recently used images and drops the rest once the cache limit is passed.
    private fun prune(directory: File) {
        // Walks images newest first. Once the running total passes 24 MiB, that image and every
        // older one are deleted with their metadata. With 10, 10 and 5 MiB files, the totals are
        // 10, 20 and 25, so only the third is removed.
        var total = 0L
        directory.listFiles { file -> file.extension == "image" }
            ?.sortedByDescending { it.lastModified() }
            ?.forEach { image ->
                total += image.length()
                if (total > MAX_CACHE) {
                    image.delete()
                    File(directory, image.nameWithoutExtension + ".json").delete()
                }
            }
    }

    /**
     * Turns Commons HTML metadata into trimmed text of at most 200 characters.
     */
    private fun String.plain() =
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
            .toString()
            .trim()
            .take(200)

    /**
     * Rejects blank values, values over 150 characters and placeholder names, compared after
     * normalization.
     */
    private fun usable(value: String) =
        value.isNotBlank() &&
            value.length <= 150 &&
            normalized(value) !in setOf("unknown", "<unknown>", "various artists", "không rõ")

    /**
     * Uses NFC form, trims, collapses runs of whitespace to one space, and lowercases in the
     * default locale.
     */
    private fun normalized(value: String) =
        Normalizer.normalize(value, Normalizer.Form.NFC)
            .trim()
            .replace(Regex("\\s+"), " ")
            .lowercase()

    /**
     * Backslashes are escaped before quotes; the other order would double the backslashes just
     * added for quotes.
     */
    private fun quoted(value: String) =
        value.replace("\\", "\\\\").replace("\"", "\\\"")

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * Checks only for 36 characters drawn from lowercase hex digits and hyphens, not where the
     * hyphens fall.
     */
    private fun String.isMbid() =
        matches(Regex("""[0-9a-f-]{36}"""))

    /**
     * Produces 64 lowercase hex characters, which are safe to use as file names.
     */
    private fun hash(value: String) = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
