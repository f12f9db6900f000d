/*
 * Stores play and skip counts per track URI in the local library index, opening and closing a
 * fresh index on every call. Each write bumps a counter exposed as a StateFlow, so collectors can
 * call read again after a change.
 */
package com.pelnotra.local

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Records plays and skips into the shared index. */
object PlaybackHistory {
    /**
     * The value only counts writes, so collectors use it as a change signal.
     */
    private val changeCount = MutableStateFlow(0L)
    val changes = changeCount.asStateFlow()

    fun record(context: Context, uri: String) {
        LocalLibraryIndex(context).use {
            it.recordPlay(uri, System.currentTimeMillis())
        }
        changeCount.update { value -> value + 1 }
    }

    fun read(context: Context): Map<String, PlayStat> =
        LocalLibraryIndex(context).use { it.readHistory() }

    /** Records a skip of the given track. */
    fun skip(context: Context, uri: String) {
        LocalLibraryIndex(context).use { it.incrementSkip(uri) }
        changeCount.update { value -> value + 1 }
    }

    /**
     * Deletes every history row for the URI straight from the playback table.
     */
    fun clear(context: Context, uri: String) {
        LocalLibraryIndex(context).use {
            it.writableDatabase.delete("playback", "uri = ?", arrayOf(uri))
        }
        changeCount.update { value -> value + 1 }
    }
}
