package com.pelnotra.local

import java.util.Locale

private fun groupEntries(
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
    val ascending = compareBy<Map.Entry<String, List<LocalMedia>>>(collator) { groupDisplayName(section, it) }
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
