package com.pelnotra.local

import java.util.Locale

internal fun groupEntries(
    section: Section,
    source: List<LocalMedia>,
    playlists: Map<String, List<String>>,
    history: Map<String, PlayStat>,
    locale: Locale,
    order: LibraryOrder,
): List<Map.Entry<String, List<LocalMedia>>> {
    val entries = when (section) {
        // Playlist ids without matching media are dropped.
        Section.PLAYLISTS -> {
            val byId = source.associateBy { it.id }
            // Each playlist keeps its own id order.
            playlists.mapValues { (_, ids) -> ids.mapNotNull(byId::get) }.entries.toList()
        }
        Section.CURATED -> rankedAlbums(source, history)
        else -> source.groupBy(section::groupName).entries.toList()
    }
    // Name order: display name first, then the raw group key.
    val collator = LibraryAlphabet(locale)
    val ascending = compareBy<Map.Entry<String, List<LocalMedia>>, String>(collator) { groupDisplayName(section, it) }
        .thenBy(collator) { it.key }
    return when (order) {
        // Keeps the order each section produced, with no re-sorting.
        LibraryOrder.DEFAULT -> entries
        LibraryOrder.ASCENDING -> entries.sortedWith(ascending)
        // Reversing flips both keys, so ties on display name also run descending by key.
        LibraryOrder.DESCENDING -> entries.sortedWith(ascending.reversed())
        // Most recently updated first; empty groups count as 0, ties fall back to name order.
        LibraryOrder.UPDATED -> {
            // Computed once per entry so the comparator does not rescan every group on each
            // comparison.
            val lastUpdates = entries.associate { it.key to (it.value.maxOfOrNull(LocalMedia::updatedAt) ?: 0L) }
            entries.sortedWith(
                compareByDescending<Map.Entry<String, List<LocalMedia>>> { lastUpdates.getValue(it.key) }.then(ascending),
            )
        }
    }
}

/**
 * The albums that have a name, most played first: the plays of their tracks added up, then the
 * latest play, then the order of source. Tracks without an album name stay out.
 */
internal fun rankedAlbums(
    source: List<LocalMedia>,
    history: Map<String, PlayStat>,
): List<Map.Entry<String, List<LocalMedia>>> =
    source.filter { it.album.isNotBlank() }.groupBy(::albumKey).entries.sortedWith(
        compareByDescending<Map.Entry<String, List<LocalMedia>>> { entry -> entry.value.sumOf { history[it.id]?.count ?: 0 } }
            .thenByDescending { entry -> entry.value.maxOf { history[it.id]?.lastPlayed ?: 0L } },
    )

/**
 * The name a group shows. Album keys are folded to lower case, so an album shows the name its
 * first track spells, and a blank album the unknown-album label; tracks without a genre show as
 * uncategorised; every other key is its own name.
 */
internal fun groupDisplayName(section: Section, entry: Map.Entry<String, List<LocalMedia>>): String = when (section) {
    Section.ALBUMS, Section.CURATED ->
        entry.value.firstOrNull()?.album?.trim()?.takeIf(String::isNotEmpty) ?: uiText(R.string.mp_chua_ro_album_5f5b2b9)
    Section.GENRES -> entry.key.ifEmpty { uiText(R.string.mp_chua_phan_loai_e91bd87) }
    else -> entry.key
}

/**
 * An album is its name with its album artist, both trimmed and without case, so one name by two
 * album artists makes two albums. All tracks without an album name share the key "".
 */
internal fun albumKey(item: LocalMedia): String {
    val album = item.album.trim()
    if (album.isEmpty()) return ""
    return album.lowercase(Locale.ROOT) + "\u0000" + item.albumArtist.trim().lowercase(Locale.ROOT)
}

/**
 * The genre the library groups and shows a genre tag under: the first of several tagged genres
 * (";", "|" or NUL between them), folk and classical in the app's own words, a tag typed all in
 * lower case with capitals; other spellings are kept, and a blank tag gives "".
 */
internal fun String.genreKey(): String {
    val genre = split(';', '|', '\u0000').map(String::trim).firstOrNull(String::isNotEmpty) ?: return ""
    return when (genre.lowercase(Locale.ROOT)) {
        "folk", "dân gian", "dân ca" -> uiText(R.string.mp_dan_gian_e048fd3)
        "classical", "classic", "cổ điển" -> uiText(R.string.mp_co_ien_ed45662)
        // The tag is all lower case.
        genre -> genre.split(' ').joinToString(" ") { word -> word.replaceFirstChar { it.titlecase(Locale.ROOT) } }
        else -> genre
    }
}
