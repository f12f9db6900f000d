/*
 * Maps genre titles to bundled WebP covers and their credits, decoding images from assets on
 * demand. The first call to either public method builds a Catalog under the mutex from two JSON
 * indexes, and every later call reuses it. A title is looked up by exact normalized alias, then by
 * a whole-token alias inside it, then by exact genre in the licensed index. load falls back to the
 * default entry and keeps decoded bitmaps in a byte-sized LRU cache keyed by file name, so titles
 * sharing a file share one bitmap.
 */
package com.pelnotra.local

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.IOException
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException

/**
 * Bundled cover art for genre names, shipped in assets/genre_covers. Titles
 * without a matching cover fall back to the catalog's default entry.
 */
object GenreArtwork {
    private const val DIRECTORY = "genre_covers"
    private val lock = Mutex()
    private var catalog: Catalog? = null
    /**
     * The budget is 4 MiB counted in bitmap bytes, so only a few large covers stay resident before
     * older ones are evicted.
     */
    private val covers = object : LruCache<String, GenreCover>(4 * 1024 * 1024) {
        override fun sizeOf(key: String, value: GenreCover): Int =
            value.bitmap.allocationByteCount
    }

    suspend fun titlesWithCover(
        context: Context,
        titles: List<String>,
    ): Set<String> = withContext(Dispatchers.IO) {
        // Returns matching titles in input order with duplicates collapsed; the default entry is
        // not counted as a match here.
        val catalog = lock.withLock { catalog ?: readCatalog(context).also { catalog = it } }
        titles.filterTo(linkedSetOf()) { catalog.find(it) != null }
    }

    suspend fun load(
        context: Context,
        title: String,
    ): GenreCover? = withContext(Dispatchers.IO) {
        lock.withLock {
            val catalog = catalog ?: readCatalog(context).also { catalog = it }
            // An unmatched title gets the default entry, so null comes back only when no row has
            // the id default.
            val entry = catalog.find(title) ?: catalog.fallback ?: return@withContext null
            covers[entry.file]?.let { return@withContext it }
            try {
                context.assets.open("$DIRECTORY/${entry.file}").use { input ->
                    val bitmap = BitmapFactory.decodeStream(input) ?: return@withContext null
                    GenreCover(bitmap, entry.credit).also { covers.put(entry.file, it) }
                }
            } catch (_: IOException) {
                null
            }
        }
    }

    /**
     * Rows whose file fails webpFile are skipped. The last default row wins, and its aliases are
     * ignored. Because of putIfAbsent, the first row to claim an alias keeps it. Entries built
     * here carry no credit.
     */
    private fun readCatalog(context: Context): Catalog {
        val licensed = readLicensedCovers(context)
        val aliases = linkedMapOf<String, Entry>()
        var fallback: Entry? = null
        val index = readRows(context, "ai-index.json")
        for (position in 0 until index.length()) {
            val item = index.optJSONObject(position) ?: continue
            val file = item.optString("file")
            if (!file.matches(webpFile)) continue
            val entry = Entry(file, credit = null)
            if (item.optString("id") == "default") {
                fallback = entry
                continue
            }
            val aliasesArray = item.optJSONArray("aliases") ?: continue
            for (aliasPosition in 0 until aliasesArray.length()) {
                normalize(aliasesArray.optString(aliasPosition)).takeIf(String::isNotEmpty)
                    ?.let { aliases.putIfAbsent(it, entry) }
            }
        }
        return Catalog(aliases, fallback, licensed)
    }

    private fun readLicensedCovers(context: Context): Map<String, Entry> {
        val covers = mutableMapOf<String, Entry>()
        val index = readRows(context, "index.json")
        for (position in 0 until index.length()) {
            val item = index.optJSONObject(position) ?: continue
            val genre = item.optString("genre")
            val file = item.optString("file")
            // Keys are genres exactly as written, not normalized, and a later row with the same
            // genre replaces an earlier one.
            if (genre.isNotEmpty() && file.matches(webpFile)) {
                val credit = ArtworkCredit(
                    provider = "Wikimedia Commons · ${item.optString("title")}",
                    page = item.optString("page"),
                    author = item.optString("author"),
                    license = item.optString("license"),
                    licenseUrl = item.optString("licenseUrl"),
                )
                covers[genre] = Entry(file, credit)
            }
        }
        return covers
    }

    /**
     * A missing or malformed index yields an empty array, so the catalog ends up empty instead of
     * throwing.
     */
    private fun readRows(context: Context, file: String): JSONArray = try {
        context.assets.open("$DIRECTORY/$file").bufferedReader().use { JSONArray(it.readText()) }
    } catch (_: IOException) {
        JSONArray()
    } catch (_: JSONException) {
        JSONArray()
    }

    private data class Entry(val file: String, val credit: ArtworkCredit?)

    private data class Catalog(
        val aliases: Map<String, Entry>,
        val fallback: Entry?,
        val licensed: Map<String, Entry>,
    ) {
        fun find(title: String): Entry? {
            val normalized = normalize(title)
            // A licensed credit is reached only when no alias matches, exactly or by token.
            return aliases[normalized] ?: matchVariant(title, normalized) ?: licensed[title]
        }

        private fun matchVariant(title: String, normalized: String): Entry? {
            // Only whole-token alias matches count; titles that look like
            // web addresses are never matched.
            if (normalized.isEmpty() || website.containsMatchIn(title)) return null
            val padded = " $normalized "
            var bestEntry: Entry? = null
            var bestPosition = Int.MAX_VALUE
            var bestAliasLength = 0
            for ((alias, entry) in aliases) {
                // Short or all-digit aliases are used only as exact tags.
                if (alias.length < 3 || alias.all(Char::isDigit)) continue
                // With title "Vietnamese Pop Ballad", padded is " vietnamese pop ballad ", and
                // both pop and pop ballad are found at 11. The longer alias wins the tie, but an
                // alias found earlier always beats a longer one found later.
                val position = padded.indexOf(" $alias ")
                if (position < 0) continue
                if (position < bestPosition || (position == bestPosition && alias.length > bestAliasLength)) {
                    bestEntry = entry
                    bestPosition = position
                    bestAliasLength = alias.length
                }
            }
            return bestEntry
        }
    }

    private val website = Regex(
        """(?:https?://|www\.|[\p{L}\d-]+\.(?:com|info|net|org|vn)(?![\p{L}\d]))""",
        RegexOption.IGNORE_CASE,
    )

    private val marks = Regex("\\p{M}+")

    private val separators = Regex("[^\\p{L}\\p{N}]+")

    /**
     * Joins forms such as r & b, r&b or r'b into rnb before separators would split them into r b.
     */
    private val rnb = Regex("""\br\s*[&+/'’]\s*b\b""")

    /**
     * matches requires the whole string to fit, so names containing slashes or uppercase letters
     * are rejected.
     */
    private val webpFile = Regex("""[a-z_][a-z0-9_-]*\.webp""")

    /**
     * Nhạc Đỏ becomes nhạc đỏ, then NFD plus mark removal gives nhac đo, then đ, which has no
     * decomposition, becomes d, giving nhac do.
     */
    private fun normalize(value: String): String =
        Normalizer.normalize(value.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(marks, "")
            .replace('\u0111', 'd')
            .replace(rnb, "rnb")
            .replace(separators, " ")
            .trim()
}
